/*
 * Touch listener that never consumes an event: it returns false for every action, so the view's
 * own touch handling always runs.
 */
package com.lorrelix.homeinn.activity

import android.view.MotionEvent
import android.view.View

internal object PasswordTouchListener : View.OnTouchListener {
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        if (motionEvent.action != MotionEvent.ACTION_DOWN) {
            return false
        }

        return false
    }
}
