/*
 * Shows an image-based upgrade prompt whose picture Glide loads from a URL, with a default-icon
 * drawable shown while loading and again on failure. Construction needs an Activity context,
 * because init casts it to read the display metrics, and init also wires the close button to
 * dismiss. Tapping the image runs the click callback passed to the constructor and then dismisses.
 */
package com.lorrelix.homeinn.dialog

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.support.v4.content.res.ResourcesCompat
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.drawable.PlaceholderDrawable

class UpgradeDialog(context: Context, theme: Int = R.style.AppDialog_Trans,
                    private val click: () -> Unit = {}) : HomeInnViewDialog(context, theme) {

    private var view: View = inflater.inflate(R.layout.dialog_upgrade, null, false)

    private lateinit var displayMetrics: DisplayMetrics


    init {
        displayMetrics = DisplayMetrics()
        val act = context as Activity
        act.windowManager.defaultDisplay.getMetrics(displayMetrics)

        setContentViews(view)
        view.findViewById<View>(R.id.upgrade_close_btn).setOnClickListener {
            this.dismiss()
        }
    }

    fun setUpgradeImage(img: String): UpgradeDialog {
        (this.mContext as Activity?)?.takeIf {
            !it.isFinishing
        }?.let {
            Glide.with(it).load(img)
                    .placeholder(
                            PlaceholderDrawable(ResourcesCompat.getDrawable(context.resources,
                                    R.drawable.default_app_icon, context.theme)
                                    , Color.parseColor("#cdcdcd"), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, context.resources.displayMetrics), 0.6f)
                    )
                    .error(
                            PlaceholderDrawable(ResourcesCompat.getDrawable(context.resources,
                                    R.drawable.default_app_icon, context.theme)
                                    , Color.parseColor("#cdcdcd"), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, context.resources.displayMetrics), 0.6f)
                    )
                    .into(view.findViewById<View>(R.id.upgrade_content_img) as ImageView)
        }
        view.findViewById<ImageView>(R.id.upgrade_content_img).setOnClickListener {
            click()
            dismiss()
        }
        return this
    }

}
