/*
 * Composes two optional icons onto one canvas, sizing each one from a fraction of the current
 * bounds' width at every draw. The icons are attached later through the setters, and draw paints
 * whichever icons are present at the moment. Alpha and colour filter calls are forwarded to the
 * icons.
 */
package com.lorrelix.homeinn.drawable

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Two tags over an image: the left icon in the top-left corner, the right icon in the bottom-right corner.
 * Each icon is [leftRatio] / [rightRatio] of the bounds' width wide, its height following its aspect ratio.
 * Icons arrive separately (each from its own load); a missing one leaves its corner empty.
 */
class PairedIconDrawable(private val leftRatio: Float, private val rightRatio: Float) : Drawable() {
    /**
     * Both icons stay null until their setter runs, and draw skips an icon that is null.
     */
    private var leftIcon: Drawable? = null
    private var rightIcon: Drawable? = null

    /**
     * invalidateSelf asks the host view to redraw, so an icon that arrives after the first draw
     * still appears.
     */
    fun setLeftIcon(icon: Drawable) { leftIcon = icon; invalidateSelf() }
    fun setRightIcon(icon: Drawable) { rightIcon = icon; invalidateSelf() }

    /**
     * Keeps the icon's aspect ratio. For example, a width of 100 and a 40×20 icon give a height of
     * 100 × 20 / 40 = 50. Without an intrinsic size the icon is drawn square.
     */
    private fun heightFor(icon: Drawable, width: Int): Int =
        if (icon.intrinsicWidth > 0 && icon.intrinsicHeight > 0) width * icon.intrinsicHeight / icon.intrinsicWidth else width

    override fun draw(canvas: Canvas) {
        val b = bounds
        leftIcon?.let {
            // For example, bounds 300 wide and a leftRatio of 0.2 give an icon 60 pixels wide.
            val w = (b.width() * leftRatio).toInt()
            it.setBounds(b.left, b.top, b.left + w, b.top + heightFor(it, w))
            it.draw(canvas)
        }
        rightIcon?.let {
            val w = (b.width() * rightRatio).toInt()
            // The icon is anchored by its right and bottom edges, so its top is derived from its
            // computed height.
            it.setBounds(b.right - w, b.bottom - heightFor(it, w), b.right, b.bottom)
            it.draw(canvas)
        }
    }

    override fun setAlpha(alpha: Int) {
        leftIcon?.alpha = alpha
        rightIcon?.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        leftIcon?.colorFilter = colorFilter
        rightIcon?.colorFilter = colorFilter
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
