/*
 * Paints a flat rounded rectangle and then fits the optional icon into a centred square derived
 * from the bounds. One stored alpha is applied to both the rectangle's paint and the icon at every
 * draw, so setAlpha changes both together.
 */
package com.lorrelix.homeinn.drawable

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * Shown while an image loads: a rounded rectangle of [color] with [icon] centred on it, the icon's size
 * [scale] times the shorter side.
 */
class PlaceholderDrawable(
    private val icon: Drawable?,
    private val color: Int,
    private val radius: Float,
    private val scale: Float
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = this@PlaceholderDrawable.color }
    /**
     * The alpha is kept here rather than only on the paint, because draw also has to pass it to
     * the icon.
     */
    private var alphaValue = 255

    override fun draw(canvas: Canvas) {
        val b = bounds
        // paint.alpha is set at every draw so that the latest setAlpha value is used.
        paint.alpha = alphaValue
        canvas.drawRoundRect(RectF(b), radius, radius, paint)
        // Without an icon, only the rectangle is drawn.
        val icon = icon ?: return
        // The icon is fitted into a square of this side, with its longer side filling the square.
        // For example, bounds of 200×120 and a scale of 0.5 give side 60, and a 48×24 icon then
        // becomes 60×30.
        val side = (Math.min(b.width(), b.height()) * scale).toInt()
        val iw = if (icon.intrinsicWidth > 0 && icon.intrinsicHeight > 0) side * icon.intrinsicWidth / Math.max(icon.intrinsicWidth, icon.intrinsicHeight) else side
        val ih = if (icon.intrinsicWidth > 0 && icon.intrinsicHeight > 0) side * icon.intrinsicHeight / Math.max(icon.intrinsicWidth, icon.intrinsicHeight) else side
        icon.setBounds(b.centerX() - iw / 2, b.centerY() - ih / 2, b.centerX() + iw / 2, b.centerY() + ih / 2)
        icon.alpha = alphaValue
        icon.draw(canvas)
    }

    override fun setAlpha(alpha: Int) { alphaValue = alpha; invalidateSelf() }
    override fun getAlpha(): Int = alphaValue
    /**
     * The colour filter is set on the rectangle's paint only; the icon is drawn without it.
     */
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
