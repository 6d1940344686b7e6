/*
 * Opens WebViewActivity on a page under the API base URL and calls the JavaScript interface
 * registered as client, by reflection, as page script would. getDeviceId takes a page callback
 * name and answers by loading a javascript: URL into the WebView once the main looper runs; close
 * finishes the activity.
 */
package com.lorrelix.homeinn.home

import android.content.Intent
import android.webkit.WebView
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.user.open
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** J44: the page's "client" bridge answers the device id into the page's callback and closes the screen. */
@RunWith(AppTestRunner::class)
class WebBridgeTest {
    @Test
    fun pageGetsTheDeviceIdCallbackAndCloseFinishesTheScreen() {
        val app = RuntimeEnvironment.getApplication()
        val web = open(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java).putExtra("url_data", ApiFactory.baseUrl() + "h5/page"))
        val view = web.findViewById<WebView>(R.id.web_view)
        val client = shadowOf(view).getJavascriptInterface("client")
        // The interface's class is only known at run time, hence the reflection; onId is the
        // callback name the answer must call.
        client.javaClass.getMethod("getDeviceId", String::class.java).invoke(client, "onId")
        // The answer reaches the WebView through the main looper, so the looper is drained before
        // lastLoadedUrl is read.
        ShadowLooper.idleMainLooper()
        assertEquals("javascript:onId('')", shadowOf(view).lastLoadedUrl) // the Shumei stand-in has no id
        client.javaClass.getMethod("close").invoke(client)
        assertTrue(web.isFinishing)
    }
}
