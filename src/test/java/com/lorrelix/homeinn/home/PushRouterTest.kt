/*
 * Sends push messages through each channel's entry point: the Umeng notification click, a Getui
 * transmit and a vendor handler screen. It then follows the intents they start down to the screen
 * named by the app's own URL scheme. The app shadow's queue of started activities links each step:
 * next() takes its oldest entry, and open builds each started intent into its screen. The message
 * detail's title and body come from the detail URL's query, so assertDetailShown finds both among
 * the screen's shown texts.
 */
package com.lorrelix.homeinn.home

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.igexin.sdk.PushManager
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.PushMessageHandler
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.MessageDetailActivity
import com.lorrelix.homeinn.activity.SettingActivity
import com.lorrelix.homeinn.activity.SplashActivity
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.travel.shown
import com.lorrelix.homeinn.user.open
import com.umeng.message.PushAgent
import com.umeng.message.entity.UMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J46 push messages from each channel's call, and J44's homeinns://<Activity> router they lead into. */
@RunWith(AppTestRunner::class)
class PushRouterTest {
    /**
     * A getter, so each use asks Robolectric for the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun located() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    private val detailUrl = "homeinns://MessageDetailActivity?Title=房券到账&Message=您有一张新房券"

    /**
     * Each call removes the intent it returns from the queue, so two calls see two different
     * starts.
     */
    private fun next(): Intent = shadowOf(app).nextStartedActivity

    private fun assertDetailShown(intent: Intent) {
        assertEquals(MessageDetailActivity::class.java.name, intent.component!!.className)
        val text = shown(open(MessageDetailActivity::class.java, intent))
        assertTrue(text, text.contains("房券到账") && text.contains("您有一张新房券"))
    }

    @Test
    fun umengNotificationClickOpensItsUrlThroughTheMainScreen() {
        PushAgent.clickNotification(app, UMessage(JSONObject().put("body", JSONObject().put("title", "房券"))
                .put("extra", JSONObject().put("url", detailUrl))))
        // The click does not open the detail directly. The main screen is started with the URL as
        // push_url, and the detail starts only once that main screen is built.
        val toMain = next()
        assertEquals(detailUrl, toMain.getStringExtra("push_url"))
        open(MainActivity::class.java, toMain)
        assertDetailShown(next())
    }

    @Test
    fun getuiMessageBecomesANotificationWhoseTapOpensItsUrl() {
        open(SettingActivity::class.java) // every BaseActivity's onResume registers the push intent service
        PushManager.deliverTransmit("房券到账".toByteArray(), "t0", "m0") // plain text is no message: nothing is posted
        assertTrue(shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.isEmpty())
        PushManager.deliverTransmit("""{"title":"消息","content":"房券","url":"$detailUrl"}""".toByteArray(), "t1", "m1")
        val n = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.last()
        assertEquals("消息", shadowOf(n).contentTitle)
        // Drains every start queued so far, so next() below returns the one caused by the
        // notification's tap.
        while (shadowOf(app).nextStartedActivity != null) {}
        n.contentIntent.send()
        // The receiver's feedback for task t1 and message m1 shows the tap was handled before the
        // started screen is read.
        com.lorrelix.homeinn.waitFor("receiver") { PushManager.getInstance().feedback.contains("t1/m1/90003") }
        assertDetailShown(next())
    }

    @Test
    fun vendorChannelMessageOpensItsUrlOrElseTheApp() {
        val url = "http://127.0.0.1:18080/api/v4/static_pages/about_homeinns"
        val h = open(PushMessageHandler::class.java, Intent().putExtra("body", """{"extra":{"url":"$url"}}"""))
        assertTrue(h.isFinishing)
        val web = next()
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals(url to "push", web.getStringExtra("url_data") to web.getStringExtra("source"))
        // A body with no extra URL falls back to the splash screen.
        open(PushMessageHandler::class.java, Intent().putExtra("body", """{"title":"x"}"""))
        assertEquals(SplashActivity::class.java.name, next().component!!.className)
    }

    @Test
    fun webRouterOpensTheNamedScreenAndFallsBackToTheMainScreen() {
        val web = open(WebViewActivity::class.java, Intent().putExtra("url_data", detailUrl))
        assertTrue(web.isFinishing)
        val detail = next()
        assertTrue(detail.getBooleanExtra("from_router", false))
        assertDetailShown(detail)
        // A scheme URL that names no screen sends the router to the main screen.
        open(WebViewActivity::class.java, Intent().putExtra("url_data", "homeinns://NoSuchScreen?a=1"))
        assertEquals(MainActivity::class.java.name, next().component!!.className)
    }
}
