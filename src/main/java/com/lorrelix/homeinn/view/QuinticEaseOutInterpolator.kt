/*
 * Decelerating curve (t−1)^5+1: maps 0 to 0, 1 to 1, and 0.5 to 0.96875.
 */
package com.lorrelix.homeinn.view

import android.view.animation.Interpolator

internal object QuinticEaseOutInterpolator : Interpolator {
    override fun getInterpolation(input: Float): Float {
        return (input - 1).let { it * it * it * it * it + 1 }
    }
}
