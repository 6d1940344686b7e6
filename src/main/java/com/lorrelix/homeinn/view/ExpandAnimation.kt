/*
 * Passes the heights to HeightAnimation in collapsed-then-expanded order, so the shared
 * interpolation grows the view; the listener setter puts the callback into onEnd and returns this
 * for chaining.
 */
package com.lorrelix.homeinn.view

import android.view.View

/**
 * Grows the target view from [collapsedHeight] to [expandedHeight] px.
 */
class ExpandAnimation(target: View, collapsedHeight: Int, expandedHeight: Int) :
    HeightAnimation(target, collapsedHeight, expandedHeight) {

    fun setOnAnimationEndListener(listener: OnAnimationEndListener): ExpandAnimation {
        onEnd = listener::onAnimationEnd
        return this
    }

    interface OnAnimationEndListener {
        fun onAnimationEnd()
    }
}
