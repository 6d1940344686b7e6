/*
 * Draws a dashed line centred vertically in its bounds, with the dashes repeating from the left
 * edge.
 */
package com.lorrelix.homeinn.drawable

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * A dashed horizontal line across the middle of its bounds: dashes of [dashLength] px with [gapLength] px gaps,
 * [thickness] px thick, in [color].
 */
class DividerDrawable(
    private val dashLength: Int,
    private val gapLength: Int,
    private val thickness: Int,
    color: Int
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).also { it.color = color }

    override fun draw(canvas: Canvas) {
        val b = bounds
        // For example, a height of 10 and a thickness of 2 put the line from 4 to 6.
        val top = b.centerY() - thickness / 2f
        var x = b.left.toFloat()
        // Clamped to 1 so zero or negative lengths cannot stall the loop. For example, a width of
        // 100 with dash 6 and gap 4 gives ten dashes, at 0, 10, and so on up to 90.
        val step = Math.max(1, dashLength + gapLength)
        while (x < b.right) {
            // The last dash is cut at the right edge, and a dash length or thickness below 1 still
            // draws 1 px.
            canvas.drawRect(x, top, Math.min(x + Math.max(1, dashLength), b.right.toFloat()), top + Math.max(1, thickness), paint)
            x += step
        }
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
