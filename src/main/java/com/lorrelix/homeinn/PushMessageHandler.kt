/*
 * An activity that Umeng opens when a push notification is tapped. onMessage logs every extra and
 * parses the body extra as JSON. It then either routes extra.url through UrlRouter with source
 * "push" or starts SplashActivity, and finishes afterwards. The other lifecycle overrides only
 * wrap the parent calls with NBS tracing hooks.
 */
package com.lorrelix.homeinn

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.umeng.message.UmengNotifyClickActivity
import com.lorrelix.homeinn.activity.SplashActivity

class PushMessageHandler : UmengNotifyClickActivity() {

    @JvmField
    var _nbs_trace: NBSTraceUnit? = null

    private val logTag = "PushMessageHandler"

    override fun onMessage(intent: Intent) {
        super.onMessage(intent)

        // The extras bundle must be non-null. An intent without extras throws here.
        for (key in intent.extras.keySet()) {
            Log.d(logTag, "$key > ${intent.extras[key]}")
        }
        // The body is parsed without a try/catch, unlike the payload parsing in
        // HomeinnsIntentService.
        val body = NBSJSONObjectInstrumentation.init(intent.getStringExtra("body"))
        Log.i(logTag, NBSJSONObjectInstrumentation.toString(body, 2))
        // If extra exists but has no url, nothing is opened and SplashActivity is not started
        // either. The activity just finishes.
        if (body.has("extra")) {
            val extra = body.getJSONObject("extra")
            if (extra.has("url")) {
                UrlRouter.openUrl(this, extra.getString("url"), source = "push")
            }
        } else {
            startActivity(Intent(this, SplashActivity::class.java))
        }
        // finish() runs on every path, so this activity closes once it has routed the message.
        finish()

    }

    override fun onCreate(bundle: Bundle?) {
        // Tracing starts before super.onCreate, so the parent's creation work falls inside the
        // trace.
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(bundle)
        NBSAppInstrumentation.activityCreateEndIns()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        // The state monitor is told of start and stop before the parent call, mirrored in onStop.
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }
}
