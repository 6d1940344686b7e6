/*
 * A view Animation that, on each frame, sets the target's layout height between two pixel values
 * in step with the interpolated time and then requests a layout. Its own listener, installed at
 * construction, runs onEnd when the animation finishes. Subclasses set onEnd instead of calling
 * setAnimationListener, because replacing the listener would stop onEnd from running.
 */
package com.lorrelix.homeinn.view

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * Animates the target view's height from [fromHeight] to [toHeight] px, then calls [onEnd].
 */
open class HeightAnimation(private var target: View, private val fromHeight: Int, private val toHeight: Int) : Animation() {
    protected var onEnd: (() -> Unit)? = null

    init {
        // 300 ms per run.
        duration = 300
        setAnimationListener(object : AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) { onEnd?.invoke() }
        })
    }

    /**
     * Only takes effect for frames drawn after the call, so set it before starting.
     */
    fun setTargetView(view: View) { target = view }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
        // Example: from 0 to 200 px at interpolatedTime 0.25 gives 50 px; the target must already
        // have layout params.
        target.layoutParams.height = (fromHeight + (toHeight - fromHeight) * interpolatedTime).toInt()
        target.requestLayout()
    }
}
