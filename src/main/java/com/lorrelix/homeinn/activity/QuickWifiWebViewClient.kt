/*
 * Loads every followed URL in the same WebView and returns true, so navigation is never handed to
 * an outside browser.
 */
package com.lorrelix.homeinn.activity

import android.webkit.WebView
import android.webkit.WebViewClient

/** Keeps the Wi-Fi portal's links inside QuickWifiActivity's WebView. */
class QuickWifiWebViewClient(private val activity: QuickWifiActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        view.loadUrl(url)
        return true
    }
}
