/*
 * Builds a transparent dialog whose content box is sized from the screen metrics. Its title, text
 * and right button are filled in by chained calls. title, content and speed each write into the
 * inflated view and return the dialog, so they can be chained before show.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.text.Spanned
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.dialog.HomeInnViewDialog as BaseDialog

class SpeedDialog(context: Context, themeResId: Int = R.style.AppDialog_Trans) : BaseDialog(context, themeResId) {

    private var view: View = inflater.inflate(R.layout.dialog_speed_up, null, false)
    private val contentHeight: Float = metrics.heightPixels * 35 / 67f

    init {
        setContentViews(view)
        // Each size is screen pixels times a fraction, and toInt truncates the result. On a 1080
        // by 2010 screen the box is 1080*14/19 ≈ 795 wide and 2010*35/67 = 1050 tall, with a
        // bottom margin of 2010*3/67 = 90.
        val width = metrics.widthPixels * 14 / 19f
        val height = metrics.heightPixels * 3 / 67f
        val params = LinearLayout.LayoutParams(width.toInt(), contentHeight.toInt())
        params.setMargins(0, 0, 0, height.toInt())
        view.findViewById<View>(R.id.speed_content_layout).layoutParams = params
        view.findViewById<View>(R.id.left_btn).setOnClickListener {
            dismiss()
        }

    }

    fun title(str: String): SpeedDialog {
        view.findViewById<TextView>(R.id.speed_dialog_title).setText(str)
        return this
    }

    fun content(str: String): SpeedDialog {
        view.findViewById<TextView>(R.id.speed_desc_text).setText(str)
        return this
    }

    fun content(str: Spanned): SpeedDialog {
        view.findViewById<TextView>(R.id.speed_desc_text).setText(str)
        return this
    }


    /**
     * true gives the right button the opt-out label and the special_round_btn background. false
     * gives it the join label and origin_round_btn. Each call replaces the button's click
     * listener, which runs click and then dismisses the dialog, so the default click only closes
     * it.
     */
    fun speed(str: Boolean, click: () -> Unit = {}): SpeedDialog {
        if (str) {
            view.findViewById<TextView>(R.id.speed_right_btn).setText("不参与")
            view.findViewById<View>(R.id.speed_right_btn).setBackgroundResource(R.drawable.special_round_btn)
        } else {
            view.findViewById<TextView>(R.id.speed_right_btn).setText("立即参与")
            view.findViewById<View>(R.id.speed_right_btn).setBackgroundResource(R.drawable.origin_round_btn)
        }
        view.findViewById<View>(R.id.speed_right_btn).setOnClickListener {
            click.invoke()
            dismiss()
        }
        return this
    }
}
