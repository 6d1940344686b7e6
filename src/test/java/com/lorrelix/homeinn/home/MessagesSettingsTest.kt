/*
 * Drives two user journeys through Robolectric activities: a booking's message goes from the
 * message index to its list, then its detail, then deletion, and the settings screen's push switch
 * is toggled before its about and privacy entries are opened. Each next screen is built from the
 * intent the previous one started, read off that activity's shadow, so the steps must run in this
 * order. The push check compares against PushAgent's own enabled flag, so it holds whichever state
 * the agent starts in.
 */
package com.lorrelix.homeinn.home

import android.view.View
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.account.freshUser
import com.lorrelix.homeinn.activity.MessageActivity
import com.lorrelix.homeinn.activity.MessageDetailActivity
import com.lorrelix.homeinn.activity.MessageListActivity
import com.lorrelix.homeinn.activity.PrivacyActivity
import com.lorrelix.homeinn.activity.SettingActivity
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.order.createOrder
import com.lorrelix.homeinn.travel.clickText
import com.lorrelix.homeinn.travel.shown
import com.lorrelix.homeinn.user.open
import com.lorrelix.homeinn.waitFor
import com.umeng.message.PushAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J36 messages and J37 settings. */
@RunWith(AppTestRunner::class)
class MessagesSettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun aBookingMessageIsListedReadAndDeleted() {
        freshUser(app)
        // A new user and one order under that user's token give the message index something to
        // show; the order id returned here is matched later in the list rows.
        val order = createOrder(app, DataManager(app).getUserToken())
        val index = open(MessageActivity::class.java)
        // The index may show either the order id or the "预订成功" text, so either one ends the wait.
        waitFor("categories") { shown(index).contains(order) || shown(index).contains("预订成功") }
        assertTrue(clickText(index.window.decorView, "预订成功"))
        val list = open(MessageListActivity::class.java, shadowOf(index).nextStartedActivity)
        waitFor("messages") { shown(list).contains(order) }
        assertTrue(clickText(list.window.decorView, order))
        val detail = open(MessageDetailActivity::class.java, shadowOf(list).nextStartedActivity)
        assertTrue(shown(detail).contains("预订成功"))
        // Deletion is tapped on the list activity, not on the detail, and the wait then requires
        // the order id to vanish from that same list.
        assertTrue(clickText(list.window.decorView, "删除"))
        waitFor("deleted") { !shown(list).contains(order) }
    }

    @Test
    fun settingsSwitchPushAndOpenAboutAndPrivacy() {
        val settings = open(SettingActivity::class.java)
        // Reading the flag first lets the toggle check hold whether push starts on or off.
        val before = PushAgent.getInstance(app).isEnabled
        settings.findViewById<View>(R.id.push_checker).performClick()
        assertEquals(!before, PushAgent.getInstance(app).isEnabled)
        settings.findViewById<View>(R.id.about_btn).performClick()
        val about = shadowOf(settings).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, about.component!!.className)
        // Only the path fragment is checked, so the base URL in front of it may vary.
        assertTrue(about.getStringExtra("url_data")!!.contains("static_pages/about_homeinns"))
        settings.findViewById<View>(R.id.privacy_btn).performClick()
        val privacy = open(PrivacyActivity::class.java, shadowOf(settings).nextStartedActivity)
        assertFalse(shown(privacy).isEmpty())
    }
}
