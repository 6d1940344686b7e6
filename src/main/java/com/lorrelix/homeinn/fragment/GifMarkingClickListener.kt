/*
 * Click handler that logs a home_gifmarking event tagged with eventName. It then starts
 * WebViewActivity from the given HomeFragment with urlData. All of this runs between the
 * NBSActionInstrumentation enter and exit calls.
 */
package com.lorrelix.homeinn.fragment

import android.content.Intent
import android.view.View

import com.growingio.android.sdk.autoburry.VdsAgent
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.activity.WebViewActivity

internal class GifMarkingClickListener(val eventName: String, val authType: String?, val urlData: String, val fragment: HomeFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        NBSActionInstrumentation.onClickEventEnter(v, this)
        VdsAgent.onClick(this, v)
        Analytics.eventLogger.trackEvent("home_gifmarking", mapOf("event_name" to eventName))
        val intent = Intent(fragment.context, WebViewActivity::class.java)
        // need_token is true only when authType is exactly "oauth2". A null or any other value
        // gives false.
        intent.putExtra("need_token", "oauth2".equals(authType))
        intent.putExtra("url_data", urlData)
        fragment.startActivity(intent)
        NBSActionInstrumentation.onClickEventExit()
    }

}
