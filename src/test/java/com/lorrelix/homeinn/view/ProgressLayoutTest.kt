/*
 * Checks that the loading overlay swallows touches itself. A listener is set that would record the
 * event and decline it, yet the down event is reported as consumed and the listener never runs.
 */
package com.lorrelix.homeinn.view

import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProgressLayoutTest {
    @Test
    fun loadingOverlayConsumesEveryTouchEvenAfterAnotherListenerIsSet() {
        val layout = ProgressLayout(RuntimeEnvironment.getApplication())
        var passedOn = false
        layout.setOnTouchListener { _, _ -> passedOn = true; false }
        val now = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0)
        assertTrue(layout.dispatchTouchEvent(down))
        assertFalse(passedOn)
    }
}
