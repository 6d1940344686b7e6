/*
 * An index bar that splits its height into equal cells, one per text, drawing each text centred in
 * its cell. A touch's y position is mapped to a cell index, and the listener hears of a text only
 * when the index under the finger changes during a gesture. Lifting or cancelling resets the last
 * index, so touching the same text again reports it again.
 */
package com.lorrelix.homeinn.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

/**
 * The index bar beside a list: its texts (e.g. letters) are drawn top to bottom, and touching or sliding over one
 * tells the listener which.
 */
class ListSideBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    View(context, attrs, defStyle) {
    private var sideTexts: Array<String> = emptyArray()
    private var listener: OnTouchingLetterChangedListener? = null
    /**
     * Index last reported in the current gesture; -1 means none yet.
     */
    private var touched = -1
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, resources.displayMetrics)
    }

    fun setSideTexts(texts: Array<String>) {
        sideTexts = texts
        invalidate()
    }

    fun setOnTouchingLetterChangedListener(listener: OnTouchingLetterChangedListener?) {
        this.listener = listener
    }

    override fun onDraw(canvas: Canvas) {
        if (sideTexts.isEmpty()) return
        // Adding minus half of (ascent + descent) to the cell's middle centres the glyphs
        // vertically in each cell.
        val cell = height.toFloat() / sideTexts.size
        sideTexts.forEachIndexed { i, text ->
            canvas.drawText(text, width / 2f, cell * i + cell / 2 - (paint.ascent() + paint.descent()) / 2, paint)
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // With no texts, events are still consumed but nothing is reported.
        if (sideTexts.isEmpty()) return true
        // Example: height 260 with 26 texts and y = 55 gives 5.5, truncated to index 5; sliding
        // above or below the bar clamps to the first or last text.
        val index = (event.y / height * sideTexts.size).toInt().coerceIn(0, sideTexts.size - 1)
        when (event.action) {
            // Ending a gesture reports nothing; it only clears touched.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> touched = -1
            else -> if (index != touched) {
                touched = index
                listener?.onTouchingLetterChanged(sideTexts[index])
            }
        }
        // Always consuming keeps the rest of the gesture coming to this view.
        return true
    }

    interface OnTouchingLetterChangedListener {
        fun onTouchingLetterChanged(s: String?)
    }
}
