/*
 * Opens the web screen on an h5 page and hands its WebViewClient a link carrying a partner query.
 * It checks that the client takes the link over, finishes the web screen, and starts
 * WebFragmentActivity with the link under gofun_url. The test then opens that screen from the same
 * intent, checks that its own web view loaded the link, and checks that its exit button finishes
 * it.
 */
package com.lorrelix.homeinn.home

import android.Manifest
import android.content.Intent
import android.webkit.WebView
import com.jaldelin.gofun.gofunsdk.WebFragmentActivity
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

/** J47: a web page's link naming the car-sharing partner opens the partner's page screen. */
@RunWith(AppTestRunner::class)
class GofunTest {
    @Test
    fun partnerLinkOpensThePartnerPageAndClosesTheWebScreen() {
        val app = RuntimeEnvironment.getApplication()
        val web = open(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java).putExtra("url_data", ApiFactory.baseUrl() + "h5/car"))
        val view = web.findViewById<WebView>(R.id.web_view)
        val link = ApiFactory.baseUrl() + "h5/car?partner=shouqiev.com"
        // A true answer means the client handled the link itself instead of letting the web view
        // load it.
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, link))
        assertTrue(web.isFinishing)
        val next = shadowOf(web).nextStartedActivity
        assertEquals(WebFragmentActivity::class.java.name, next.component!!.className)
        assertEquals(link, next.getStringExtra("gofun_url"))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        val page = open(WebFragmentActivity::class.java, next)
        // The partner's web view is the second child of lin_root and is the smtt WebView rather
        // than the platform one, so its url is read through that type.
        val partner = page.findViewById<android.view.ViewGroup>(R.id.lin_root).getChildAt(1) as com.tencent.smtt.sdk.WebView
        assertEquals(link, partner.url)
        page.findViewById<android.view.View>(R.id.imb_exit_web).performClick()
        assertTrue(page.isFinishing)
    }
}
