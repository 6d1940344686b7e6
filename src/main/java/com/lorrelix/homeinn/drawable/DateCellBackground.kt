/*
 * Paints a date-picker day cell from two remembered values, an edge style and a range style, told
 * apart by their upper 16 bits. Cells inside a range get a light band. Start and end cells get a
 * strong rounded square, plus a light half cell toward the range so the square joins the band. Any
 * other range value, including none and the month header, leaves the cell blank.
 */
package com.lorrelix.homeinn.drawable

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import com.lorrelix.homeinn.R

/**
 * Background of a day cell in the date pickers. Styles are flags: 0x2000x set how the start cell joins the range
 * (0x20001 stands alone, 0x20002 joins the range that follows), 0x3000x set the cell's place in the range
 * (0x30000 none, 0x30001 inside, 0x30002 start, 0x30003 end, 0x30005 month header).
 */
class DateCellBackground(context: Context) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strong = ContextCompat.getColor(context, R.color.colorPrimary)
    /**
     * The primary colour with its alpha set to 0x33, about 20%; for example, 0xFF2060A0 becomes
     * 0x332060A0.
     */
    private val light = (strong and 0x00FFFFFF) or 0x33000000
    private var edge = EDGE_SINGLE
    private var range = RANGE_NONE

    /**
     * All four setters do the same thing: the style's own upper bits decide whether it sets the
     * edge or the range, so each keeps its value while the other changes.
     */
    fun addStyle(style: Int) = apply(style)
    fun setStyle(style: Int) = apply(style)
    fun setEdge(style: Int) = apply(style)
    fun setRange(style: Int) = apply(style)

    private fun apply(style: Int) {
        // For example, 0x30003 masked with 0xFFFF0000 gives 0x30000, so range becomes the end
        // style. A value whose upper bits are neither 0x2 nor 0x3 changes nothing but still
        // invalidates.
        when (style and 0xFFFF0000.toInt()) {
            0x20000 -> edge = style
            0x30000 -> range = style
        }
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        val b = RectF(bounds)
        when (range) {
            RANGE_INSIDE -> {
                paint.color = light
                canvas.drawRect(b, paint)
            }
            RANGE_START, RANGE_END -> {
                paint.color = light
                // A start cell fills its right half only when joined, so a one-day selection shows
                // no band.
                if (range == RANGE_START && edge == EDGE_JOINED) canvas.drawRect(b.centerX(), b.top, b.right, b.bottom, paint)
                // End cells always fill their left half, toward the earlier days.
                if (range == RANGE_END) canvas.drawRect(b.left, b.top, b.centerX(), b.bottom, paint)
                paint.color = strong
                // The corner radius is an eighth of the shorter side, so an 80 by 64 cell gives 8.
                // The square covers the whole cell, so the light half shows only in the rounded
                // corners on the range side.
                val r = Math.min(b.width(), b.height()) / 8f
                canvas.drawRoundRect(b, r, r, paint)
            }
        }
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    private companion object {
        const val EDGE_SINGLE = 0x20001
        const val EDGE_JOINED = 0x20002
        const val RANGE_NONE = 0x30000
        const val RANGE_INSIDE = 0x30001
        const val RANGE_START = 0x30002
        const val RANGE_END = 0x30003
    }
}
