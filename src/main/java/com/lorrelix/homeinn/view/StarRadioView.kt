/*
 * Draws five circles as the stars, filled up to the current rating. The view asks for five star
 * sizes plus four gaps of width and one star size of height. A tap is read on ACTION_UP: its x
 * position picks a star, and the listener is called, with the rating as a float, only when the
 * rating actually changes.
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
 * Five stars for a score from 1 to 5: the stars up to the rating are filled, a tap on a star sets the rating to it.
 */
class StarRadioView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    View(context, attrs, defStyle) {
    /**
     * 0 means no star is filled; setRating keeps the value in 0..5.
     */
    private var rating = 0
    private var ratingPadding = 0f
    private var listener: RatingChangeListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val starSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics)

    fun setRating(rating: Int) {
        // Example: 7 becomes 5 and -1 becomes 0; setting the rating here never calls the listener.
        this.rating = rating.coerceIn(0, STARS)
        invalidate()
    }

    fun setRatingPadding(padding: Float) {
        // The padding is given in dp and converted to px; the view is remeasured because its width
        // depends on the padding.
        ratingPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, resources.displayMetrics)
        requestLayout()
    }

    fun setOnRatingChangeListener(listener: RatingChangeListener?) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Example at density 2 with a 4dp padding: stars of 40 px and gaps of 8 px give 5·40 + 4·8
        // = 232 px of width; resolveSize lets the parent's limits cap it.
        setMeasuredDimension(
            resolveSize((STARS * starSize + (STARS - 1) * ratingPadding).toInt(), widthMeasureSpec),
            resolveSize(starSize.toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        for (i in 0 until STARS) {
            paint.color = if (i < rating) Color.parseColor("#FFF5A623") else Color.parseColor("#FFDDDDDD")
            // Circle i is centred at i·(size + padding) + size/2.
            canvas.drawCircle(i * (starSize + ratingPadding) + starSize / 2, height / 2f, starSize / 2, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            // Example: with a 48 px stride, x = 100 gives 2, so star 3; a touch in a gap counts
            // for the star to its left, and touches past the end clamp to star 5.
            val star = (event.x / (starSize + ratingPadding)).toInt().coerceIn(0, STARS - 1) + 1
            if (star != rating) {
                setRating(star)
                listener?.onRatingChanged(star.toFloat())
            }
            // Runs on every tap, even when the rating is unchanged, so click handling still sees
            // the tap.
            performClick()
        }
        // Consuming every event makes sure the ACTION_UP reaches this view.
        return true
    }

    interface RatingChangeListener {
        fun onRatingChanged(rating: Float)
    }

    private companion object {
        const val STARS = 5
    }
}
