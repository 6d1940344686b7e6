/*
 * Builds a dialog sized from the screen's pixel metrics, with a 16:9 image and two buttons. The
 * constructor sizes the content and the image and wires the left button to dismiss. credit() then
 * sets the right button's label, background and click action, and returns the same dialog so calls
 * can be chained.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.view.RoundImageView

class CreditDialog(context: Context, theme: Int = R.style.AppDialog_Trans) : HomeInnViewDialog(context, theme) {
    private val view = inflater.inflate(R.layout.dialog_credit, null, false)
    /**
     * Integer multiply, then float divide: a screen 1340 px tall gives 1340*35/67 = 700 px.
     */
    private val contentHeight = metrics.heightPixels * 35 / 67f

    init {
        // A screen 1080 px wide gives 1080*14/19 ≈ 795.79 px.
        val contentWidth = metrics.widthPixels * 14 / 19f
        conLay = ViewGroup.LayoutParams(contentWidth.toInt(), contentHeight.toInt())
        setContentViews(view)
        // The height is width/64*36, a 16:9 box: a width of 795.79 px gives about 447 px after
        // toInt.
        val params = LinearLayout.LayoutParams(contentWidth.toInt(), (contentWidth / 64 * 36).toInt())
        view.findViewById<View>(R.id.manual_image).layoutParams = params
        // Converts 8 dp to pixels for the current screen density.
        val radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, metrics)
        view.findViewById<RoundImageView>(R.id.manual_image).setRadii(radius, radius, 0f, 0f)
        view.findViewById<View>(R.id.left_btn).setOnClickListener { dismiss() }
    }

    /**
     * Each call replaces the right button's listener, and click runs before dismiss.
     */
    fun credit(participating: Boolean, click: () -> Unit = {}): CreditDialog {
        if (participating) {
            view.findViewById<TextView>(R.id.right_btn).text = "不参与"
            view.findViewById<View>(R.id.right_btn).setBackgroundResource(R.drawable.special_round_btn)
        } else {
            view.findViewById<TextView>(R.id.right_btn).text = "立即参与"
            view.findViewById<View>(R.id.right_btn).setBackgroundResource(R.drawable.origin_round_btn)
        }
        view.findViewById<View>(R.id.right_btn).setOnClickListener {
            click()
            dismiss()
        }
        return this
    }
}
