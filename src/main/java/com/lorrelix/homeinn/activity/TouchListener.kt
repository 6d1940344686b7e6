/*
 * Looks at ACTION_DOWN but takes no action and returns false, so the view still handles the touch.
 */
package com.lorrelix.homeinn.activity

import android.view.MotionEvent
import android.view.View

internal object TouchListener: View.OnTouchListener {
    override fun onTouch(v: View?,event: MotionEvent): Boolean {
        when(event.action){
            MotionEvent.ACTION_DOWN ->{
            }
        }
        return false
    }
}
