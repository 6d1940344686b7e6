/*
 * Touch listener that consumes every event it receives, shared through one companion instance.
 */
package com.lorrelix.homeinn.activity

import android.view.MotionEvent
import android.view.View

internal class TouchBlocker : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return true
    }

    companion object {
        val instance = TouchBlocker()
    }
}
