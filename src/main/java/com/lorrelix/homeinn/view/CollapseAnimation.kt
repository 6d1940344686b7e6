/*
 * Passes the heights to HeightAnimation in expanded-then-collapsed order, so the shared
 * interpolation shrinks the view; the listener setter puts the callback into the base class's
 * onEnd and returns this for chaining.
 */
package com.lorrelix.homeinn.view

import android.view.View

/**
 * Shrinks the target view from [expandedHeight] to [collapsedHeight] px.
 */
class CollapseAnimation(target: View, collapsedHeight: Int, expandedHeight: Int) :
    HeightAnimation(target, expandedHeight, collapsedHeight) {

    fun setOnAnimationEndListener(listener: OnAnimationEndListener): CollapseAnimation {
        onEnd = listener::onAnimationEnd
        return this
    }

    interface OnAnimationEndListener {
        fun onAnimationEnd()
    }
}
