/*
 * A touch listener that always returns false, leaving every touch to the view's normal handling.
 */
package com.lorrelix.homeinn.activity

import android.view.MotionEvent
import android.view.View

internal object NoOpTouchListener : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return false
    }
}
