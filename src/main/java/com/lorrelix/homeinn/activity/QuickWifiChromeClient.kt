/*
 * Copies each page title into the activity title as the WebView reports it; a null title is passed
 * on unchanged.
 */
package com.lorrelix.homeinn.activity

import android.webkit.WebChromeClient
import android.webkit.WebView

/** Shows the Wi-Fi portal page's own title as the title of QuickWifiActivity. */
class QuickWifiChromeClient(private val activity: QuickWifiActivity) : WebChromeClient() {
    override fun onReceivedTitle(view: WebView, title: String?) {
        activity.title = title
    }
}
