/*
 * Draws a row of page dots into its bounds: every dot in the normal colour with an optional
 * outline, then the selected dot on top at a position that can fall between two dots. A pager
 * drives it through setScrollProgress or setScrollOffset, which combine a page index with a
 * fractional progress, while setSelection jumps to a page with no progress. Placement comes from
 * the gravity or the style flag, plus the margins and padding. Each setter invalidates, so a
 * change shows on the next draw.
 */
package com.lorrelix.homeinn.drawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.view.Gravity

/**
 * A row of page dots. The selected dot moves between pages with the scroll progress.
 * [style] bit 0x1 centres the row horizontally (otherwise [setGravity] decides); the row sits at the bottom,
 * above the bottom margin and padding.
 */
class DotIndicatorDrawable : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Half-transparent white until setColors or setDotColor replaces it.
     */
    private var normalColor = Color.parseColor("#80FFFFFF")
    private var borderColor = Color.TRANSPARENT
    private var selectedColor = Color.WHITE
    private var gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
    /**
     * Both arrays use the order left, top, right, bottom.
     */
    private val margins = IntArray(4)
    private val paddings = IntArray(4)
    /**
     * The fraction of the way from selectedIndex to the next dot; a negative value moves toward
     * the previous dot.
     */
    private var progress = 0.0

    var count = 0
        /**
         * The setters are renamed because setCount, setDotSize and setDotSpacing are also declared
         * below, and both would compile to the same JVM method.
         */
        @JvmName("putCount") set(value) { field = value; invalidateSelf() }
    var dotSize = 10
        @JvmName("putDotSize") set(value) { field = value; invalidateSelf() }
    var dotSpacing = 10
        @JvmName("putDotSpacing") set(value) { field = value; invalidateSelf() }
    var selectedIndex = 0
        set(value) { field = value; invalidateSelf() }
    var style = 0
        set(value) { field = value; invalidateSelf() }

    fun setColors(normal: Int, border: Int, selected: Int) {
        normalColor = normal
        borderColor = border
        selectedColor = selected
        invalidateSelf()
    }

    fun setDotColor(color: Int) {
        selectedColor = color
        // Normal dots take two fifths of the selected colour's alpha with the same hue; an alpha
        // of 255 becomes 102.
        normalColor = Color.argb(Color.alpha(color) * 2 / 5, Color.red(color), Color.green(color), Color.blue(color))
        invalidateSelf()
    }

    fun setFlags(flags: Int) { style = flags }
    // Callers use both spellings: the property and these setters.
    fun setCount(count: Int) { this.count = count }
    fun setDotSize(size: Int) { dotSize = size }
    fun setDotSpacing(spacing: Int) { dotSpacing = spacing }
    fun setSelection(index: Int) { selectedIndex = index; progress = 0.0 }
    fun setGravity(gravity: Int) { this.gravity = gravity; invalidateSelf() }

    fun setMargins(left: Int, top: Int, right: Int, bottom: Int) {
        margins[0] = left; margins[1] = top; margins[2] = right; margins[3] = bottom
        invalidateSelf()
    }

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        paddings[0] = left; paddings[1] = top; paddings[2] = right; paddings[3] = bottom
        invalidateSelf()
    }

    /** [fraction] > 0 moves the selected dot towards the next page. */
    fun setScrollProgress(fraction: Float, position: Int) {
        // The selectedIndex setter invalidates, and the redraw runs later, so it sees the progress
        // set on the next line.
        selectedIndex = position
        progress = fraction.toDouble()
    }

    /** [offset] < 0 moves the selected dot towards the next page (a pager's offset, negated). */
    fun setScrollOffset(offset: Double, position: Int) {
        // Negated, so a pager offset of -0.3 on page 1 draws the selected dot at 1.3.
        progress = -offset
        selectedIndex = position
    }

    fun setOffset(offset: Double, position: Int) = setScrollOffset(offset, position)

    override fun draw(canvas: Canvas) {
        // With no dots there is nothing to draw, and a count of 0 would make the wrap below NaN.
        if (count <= 0) return
        val b = bounds
        // For example, 3 dots of 10 px spaced 10 px apart make a 50 px row, which starts at 75
        // when centred in 0 to 200.
        val rowWidth = count * dotSize + (count - 1) * dotSpacing
        val left = b.left + margins[0] + paddings[0]
        val right = b.right - margins[2] - paddings[2]
        val startX = when {
            // Style bit 0x1 centres the row whatever the gravity is.
            style and 0x1 != 0 || gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.CENTER_HORIZONTAL ->
                left + (right - left - rowWidth) / 2
            gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.RIGHT -> right - rowWidth
            else -> left
        }
        // Any vertical gravity other than TOP, including centre, puts the dots at the bottom.
        val cy = if (gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.TOP) {
            b.top + margins[1] + paddings[1] + dotSize / 2f
        } else {
            b.bottom - margins[3] - paddings[3] - dotSize / 2f
        }
        val radius = dotSize / 2f
        for (i in 0 until count) {
            val cx = startX + i * (dotSize + dotSpacing) + radius
            paint.style = Paint.Style.FILL
            paint.color = normalColor
            canvas.drawCircle(cx, cy, radius, paint)
            // The outline uses the paint's default stroke width, a hairline, and is skipped when
            // the border colour is fully transparent.
            if (Color.alpha(borderColor) != 0) {
                paint.style = Paint.Style.STROKE
                paint.color = borderColor
                canvas.drawCircle(cx, cy, radius, paint)
            }
        }
        // Wraps the position into the range 0 to count. With count 3, index 0 and progress -0.5,
        // the position is 2.5, so the selected dot is drawn half a step to the right of the last
        // dot.
        val position = ((selectedIndex + progress) % count + count) % count
        paint.style = Paint.Style.FILL
        paint.color = selectedColor
        canvas.drawCircle((startX + position * (dotSize + dotSpacing) + radius).toFloat(), cy, radius, paint)
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
