/*
 * Draws another drawable scaled by a single factor so that it covers these bounds on both axes,
 * centred on them, with the overflow clipped away.
 */
package com.lorrelix.homeinn.drawable

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

/**
 * Draws the wrapped image scaled to cover its bounds (centre crop), as a scrolling banner page needs.
 */
class DrawableWrapper(private val wrapped: Drawable) : Drawable() {
    override fun draw(canvas: Canvas) {
        val b = bounds
        val w = wrapped.intrinsicWidth
        val h = wrapped.intrinsicHeight
        // A drawable without an intrinsic size has no aspect ratio to keep, so it is stretched to
        // fill the bounds exactly.
        if (w <= 0 || h <= 0) {
            wrapped.bounds = b
            wrapped.draw(canvas)
            return
        }
        // The larger ratio makes both sides reach the bounds. For example, bounds of 1080×400 and
        // an image of 800×600 give max(1.35, 0.67) = 1.35, so the image is drawn at 1080×810.
        val scale = Math.max(b.width().toFloat() / w, b.height().toFloat() / h)
        val dw = (w * scale).toInt()
        val dh = (h * scale).toInt()
        // The clip is saved and restored so that it cuts off the overflowing rows without
        // narrowing anything drawn after this drawable.
        canvas.save()
        canvas.clipRect(b)
        wrapped.bounds = Rect(b.centerX() - dw / 2, b.centerY() - dh / 2, b.centerX() + dw / 2, b.centerY() + dh / 2)
        wrapped.draw(canvas)
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) { wrapped.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { wrapped.colorFilter = colorFilter }
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
