/*
 * Drives RoomCardActivity's progressDialog from load progress: it is shown on every report below
 * 100 and dismissed at 100.
 */
package com.lorrelix.homeinn.activity

import android.webkit.WebChromeClient
import android.webkit.WebView

/** Shows RoomCardActivity's progress until the room card page has loaded. */
class RoomWebChromeClient(private val activity: RoomCardActivity) : WebChromeClient() {
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        if (newProgress < 100) activity.progressDialog.show() else activity.progressDialog.dismiss()
    }
}
