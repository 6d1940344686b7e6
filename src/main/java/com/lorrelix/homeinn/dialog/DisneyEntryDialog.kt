/*
 * Bottom-sheet promotional dialog that shows a full-width banner image with a fixed 84:25 aspect
 * ratio, an optional tip that opens ActDetailActivity, and a caller-supplied confirm action. The
 * init block builds the layout and sizes the image, and each setter returns the dialog so the
 * calls can be chained before show(). metrics and mContext come from the base dialog.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.ActDetailActivity
import com.lorrelix.homeinn.dialog.HomeInnViewDialog as BaseDialog

class DisneyEntryDialog(
    context: Context,
    theme: Int = R.style.AppDialog_tans_Bottom
) : BaseDialog(context, theme) {

    private val width = 84f
    private val height = 25f

    private var conView: View

    init {
        setBottomStyle()
        setCanceledOnTouchOutside(true)
        conView = LayoutInflater.from(this.context).inflate(R.layout.dialog_disney_entry, null, false)
        setContentViews(conView)


        // Height is width × 25 / 84, truncated; for example, 1080 px wide gives 27000 / 84 =
        // 321.4, so the height is 321 px.
        val lp = FrameLayout.LayoutParams(metrics.widthPixels, (metrics.widthPixels * this.height / this.width).toInt())

        conView.findViewById<View>(R.id.disney_image).layoutParams = lp

        conView.findViewById<View>(R.id.cancel_btn).setOnClickListener{dismiss()}
    }

    fun setImage(image: String): DisneyEntryDialog {
        // Glide loads the image asynchronously, so it may appear after the dialog is already
        // visible.
        Glide.with(mContext).load(image).into(conView.findViewById<View>(R.id.disney_image) as ImageView)
        return this
    }


    fun setCode(url: String): DisneyEntryDialog {
        // An empty code hides the tip and replaces any earlier click handler with a no-op.
        if (url.isEmpty()) {
            conView.findViewById<View>(R.id.disney_tip).visibility = View.GONE
            conView.findViewById<View>(R.id.disney_tip).setOnClickListener {}
        } else {
            conView.findViewById<View>(R.id.disney_tip).visibility = View.VISIBLE
            conView.findViewById<View>(R.id.disney_tip).setOnClickListener {
                val intent = Intent(mContext, ActDetailActivity::class.java)
                val bundle = Bundle()
                // The code is stored under the key "event_code" as a Serializable.
                bundle.putSerializable("event_code", url)
                intent.putExtras(bundle)
                mContext.startActivity(intent)
            }
        }
        return this
    }

    fun setDesc(desc: String): DisneyEntryDialog {
        (conView.findViewById<View>(R.id.disney_desc) as TextView).text = desc
        return this
    }

    /**
     * The dialog does not dismiss itself here, so the confirm listener must dismiss it if needed.
     */
    fun setConfirm(confirm: View.OnClickListener): DisneyEntryDialog {
        (conView.findViewById<View>(R.id.confirm_btn)).setOnClickListener(confirm)
        return this
    }

}
