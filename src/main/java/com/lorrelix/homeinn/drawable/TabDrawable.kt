/*
 * Draws a tab's decorations from its drawable state and its constructor flag. onStateChange
 * records whether the tab is checked, and draw then paints a top bar when it is checked and a
 * badge dot when notification is set. Both shapes share one Paint, whose colour is switched before
 * each shape is drawn.
 */
package com.lorrelix.homeinn.drawable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.util.DisplayMetrics
import android.util.TypedValue
import com.lorrelix.homeinn.R

/**
 * The background of a bottom tab, identified by [tab]: a bar in the app's colour along the top edge while the tab
 * is checked, and a red badge dot at the top right when [notification] is set.
 */
class TabDrawable @JvmOverloads constructor(
    context: Context,
    private val displayMetrics: DisplayMetrics,
    val tab: Int,
    private val notification: Boolean = false
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The colour is resolved once, at construction, from the context passed in.
     */
    private val accent = ContextCompat.getColor(context, R.color.colorPrimary)
    private var checked = false

    /**
     * Converts dp to pixels with the display metrics supplied by the caller, so the sizes follow
     * screen density.
     */
    private fun dp(value: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, displayMetrics)

    /**
     * Returning true is what makes the framework pass view state changes to onStateChange.
     */
    override fun isStateful() = true

    override fun onStateChange(state: IntArray): Boolean {
        // Either the checked state or the selected state counts as checked.
        val now = state.contains(android.R.attr.state_checked) || state.contains(android.R.attr.state_selected)
        // Returning false tells setState that nothing changed, so no redraw is requested;
        // returning true leads to a redraw.
        if (now == checked) return false
        checked = now
        return true
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        if (checked) {
            paint.color = accent
            canvas.drawRect(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.top + dp(2f), paint)
        }
        if (notification) {
            paint.color = Color.RED
            val r = dp(4f)
            // The dot has a radius of 4dp, its centre 14dp right of the tab's centre, and its top
            // 6dp below the top edge. At density 2 this gives r = 8px, x = centerX + 28 and y =
            // top + 20.
            canvas.drawCircle(b.centerX() + dp(14f), b.top + dp(6f) + r, r, paint)
        }
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
