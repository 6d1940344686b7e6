/*
 * Walks through the feedback flow. FeedbackTypeActivity is started once only to fill the cached
 * type list, then again so the cached types appear on screen. Tapping a type starts
 * FeedbackActivity, and that screen's send button follows the form's content: ticking a sub-type
 * enables it, ticking the same one again disables it, and typed text alone enables it before
 * sending.
 */
package com.lorrelix.homeinn.travel

import android.widget.Button
import android.widget.EditText
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.FeedbackActivity
import com.lorrelix.homeinn.activity.FeedbackTypeActivity
import com.lorrelix.homeinn.data.PreferenceManager
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J38: choose a feedback type, fill the form and send it. */
@RunWith(AppTestRunner::class)
class FeedbackTest {
    @Test
    fun chooseATypeThenSendOnlyOnceSomethingIsSaid() {
        login()
        // This first instance is thrown away; its only job is to fetch and cache the types the
        // wait below checks for.
        Robolectric.buildActivity(FeedbackTypeActivity::class.java).setup()
        waitFor("types cached") { PreferenceManager(RuntimeEnvironment.getApplication()).getFeedbacks()?.isNotEmpty() == true }
        val types = Robolectric.buildActivity(FeedbackTypeActivity::class.java).setup().get()
        assertTrue(clickText(types.window.decorView, "预订问题"))
        val next = shadowOf(types).nextStartedActivity
        assertEquals(FeedbackActivity::class.java.name, next.component!!.className)

        val form = Robolectric.buildActivity(FeedbackActivity::class.java, next).setup().get()
        val send = form.findViewById<Button>(R.id.submit_btn)
        assertFalse(send.isEnabled)
        assertTrue(clickText(form.window.decorView, "价格问题"))
        assertTrue(send.isEnabled)
        // A second tap on the same option deselects it, so with no text yet the button goes back
        // to disabled.
        assertTrue(clickText(form.window.decorView, "价格问题"))
        assertFalse(send.isEnabled)
        form.findViewById<EditText>(R.id.feedback_input).setText("房价显示不一致")
        assertTrue(send.isEnabled)
        send.performClick()
        // until is used instead of waitFor so a timeout reports the form's visible texts and the
        // current toast.
        until(form, "sent") { toastText() == form.getString(R.string.label_send_success) }
    }
}
