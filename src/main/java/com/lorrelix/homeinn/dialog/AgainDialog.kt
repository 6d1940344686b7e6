/*
 * A transparent dialog shows two text buttons, close-app and just-thinking, and forwards each tap
 * to a constructor callback. It also derives image sizes from screen metrics. Neither button
 * dismisses the dialog, so each callback decides what happens to it.
 */
package com.lorrelix.homeinn.dialog

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.lorrelix.homeinn.R

import kotlin.math.roundToInt

class AgainDialog : HomeInnViewDialog {

    private val closeClick: () -> Unit
    private val thinkingClick: () -> Unit
    private val view: View
    private val displayMetrics = DisplayMetrics()

    constructor(
        context: Context,
        theme: Int = R.style.AppDialog_Trans,
        closeClick: () -> Unit = {},
        thinkingClick: () -> Unit = {}
    ) : super(context, theme) {
        this.closeClick = closeClick
        this.thinkingClick = thinkingClick
        view = inflater.inflate(R.layout.dialog_again, null, false)
        // The cast assumes `context` is an Activity and throws ClassCastException otherwise.
        val window = (context as Activity).windowManager
        window.defaultDisplay.getMetrics(displayMetrics)

        setContentViews(view)
        // For a screen 1080 wide and 2010 tall, this gives 756 for the width and 90 for the bottom
        // spacing.
        val imgWidth = 14f * metrics.widthPixels / 20f  //图片宽
        val imgHeight = 3f * metrics.heightPixels / 67f  //底部间距

        val iWith = imgWidth.toInt()
        // The height keeps a 1.2321 ratio to the width, so 756 becomes round(931.47) = 931.
        val iHeight = (1.2321f * imgWidth).roundToInt()

        LinearLayout.LayoutParams(iWith, iHeight).setMargins(0, 0, 0, imgHeight.toInt())

        // Only the callback runs here, with no `dismiss()`.
        view.findViewById<TextView>(R.id.close_app).setOnClickListener {
            closeClick()
        }

        view.findViewById<TextView>(R.id.just_thinking).setOnClickListener {
            thinkingClick()
        }

    }
}
