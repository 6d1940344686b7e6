/*
 * Loads followed links in place and returns true, so no outside browser opens.
 */
package com.lorrelix.homeinn.activity

import android.webkit.WebView
import android.webkit.WebViewClient

/** Keeps the room card page's links inside RoomCardActivity's WebView, with its progress shown while a page loads. */
class RoomWebViewClient(private val activity: RoomCardActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        view.loadUrl(url)
        return true
    }

    /**
     * Closes the shared dialog when a page finishes, whatever progress was last reported.
     */
    override fun onPageFinished(view: WebView, url: String?) {
        activity.progressDialog.dismiss()
    }
}
