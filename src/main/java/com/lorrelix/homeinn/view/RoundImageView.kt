/*
 * Draws its image clipped to a rounded rectangle that fits the displayed image rather than the
 * whole view. Each onDraw maps the drawable bounds through the image matrix, shifts them by the
 * left and top padding, adds a rounded rectangle with the current radii to the path and clips the
 * canvas before the superclass draws; the saved canvas state is restored afterwards so the clip
 * does not outlive this draw.
 */
package com.lorrelix.homeinn.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

class RoundImageView @JvmOverloads constructor (context: Context,
                         attrs: AttributeSet? = null,
                         defStyle: Int = 0) :
        ImageView(context, attrs, defStyle){

    private var radius : Float = 0.toFloat()
    /**
     * Two values per corner, clockwise from top-left as Path.addRoundRect reads them; all start at
     * zero, so nothing is rounded until setRadii is called.
     */
    private var radii : FloatArray = floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)

    private val clipPath = Path()
    private var contentRect = RectF()
    private var drawableRect = Rect()
    private var translateMatrix = Matrix()

    fun setRadii(topL: Float, topR: Float, bottomR: Float, bottomL: Float){
        radii = floatArrayOf(topL,topL,topR,topR,bottomR,bottomR,bottomL,bottomL)
    }

    override fun onDraw(canvas: Canvas?) {
        val count = canvas?.save()?:0
        if (drawable != null) {
            clipPath.reset()

            contentRect.set(drawable?.bounds)
            imageMatrix?.mapRect(contentRect)

            translateMatrix.reset()
            translateMatrix.setTranslate(paddingLeft.toFloat(), paddingTop.toFloat())

            translateMatrix.mapRect(contentRect)

            //手动设置8个圆角半径，穷举所有四个角灵活圆角
            //参数1：绘制外接矩形,参数2：8个圆角半径（2个四角半径）,参数3：绘制方向
            clipPath.addRoundRect(contentRect, radii, Path.Direction.CW)
            canvas?.clipPath(clipPath)
        }
        super.onDraw(canvas)
        canvas?.restoreToCount(count)
    }
}
