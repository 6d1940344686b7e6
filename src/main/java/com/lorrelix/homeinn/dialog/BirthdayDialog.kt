/*
 * A transparent dialog shows a birthday image sized from the screen width, with a close button.
 * `setImage` loads the image from a string source with Glide and makes a tap on the image run the
 * click callback and then dismiss. Callers must call `setImage` for the tap action to exist;
 * before that, only the close button works.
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

import kotlin.math.roundToInt

class BirthdayDialog : HomeInnViewDialog {

    private val click: () -> Unit
    private val view: View
    private val displayMetrics = DisplayMetrics()

    constructor(
        context: Context,
        theme: Int = R.style.AppDialog_Trans,
        click: () -> Unit = {}
    ) : super(context, theme) {
        this.click = click
        view = inflater.inflate(R.layout.dialog_birthday, null, false)
        // The cast requires an Activity context, or it throws ClassCastException.
        val window = (context as Activity).windowManager
        window.defaultDisplay.getMetrics(displayMetrics)

        setContentViews(view)
        // The image is 14/20 of `metrics.widthPixels`, so a 1080-wide screen gives 756.
        val imgWidth = 14f * metrics.widthPixels / 20f  //图片宽

        val metric = metrics.heightPixels
        val iWith = imgWidth.toInt()
        // The height is width × 1.2321, so 756 gives round(931.47) = 931.
        val iHeight = (1.2321f * imgWidth).roundToInt()

        val img =  view.findViewById<View>(R.id.birthday_content_img)
        // This edits the params the image received from its parent in the layout, so it needs
        // those params to be non-null.
        val params = img.layoutParams
        params.width = iWith
        params.height = iHeight
        view.findViewById<View>(R.id.birthday_content_img).setLayoutParams(params)

        view.findViewById<View>(R.id.birthday_close_btn).setOnClickListener {
            dismiss()
        }
    }

    fun setImage(img: String): BirthdayDialog {
        // The nullable cast plus the `isFinishing` check skip loading when there is no activity or
        // it is closing.
        val activity = mContext as Activity?
        if (activity != null && !activity.isFinishing) {
            // The loading and error states both use a PlaceholderDrawable built from the default
            // app icon on a grey colour.
            Glide.with(activity)
                .load(img)
                .placeholder(
                    PlaceholderDrawable(
                        ResourcesCompat.getDrawable(
                            context.resources,
                            R.drawable.default_app_icon,
                            context.theme
                        ),
                        Color.parseColor("#cdcdcd"), TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            0.0f,
                            context.resources.displayMetrics
                        ),
                        0.6f
                    )
                )
                .error(
                    PlaceholderDrawable(
                        ResourcesCompat.getDrawable(
                            context.resources,
                            R.drawable.default_app_icon,
                            context.theme
                        ),
                        Color.parseColor("#cdcdcd"), TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            0.0f,
                            context.resources.displayMetrics
                        ),
                        0.6f
                    )
                )
              .into(view.findViewById<View>(R.id.birthday_content_img) as ImageView)
        }

        // The listener is set even if the load was skipped, and each call replaces the previous
        // listener.
        view.findViewById<ImageView>(R.id.birthday_content_img).setOnClickListener {
            click()
            dismiss()
        }
        return this
    }

}
