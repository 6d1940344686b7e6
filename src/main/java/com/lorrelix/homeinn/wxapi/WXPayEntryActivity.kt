/*
 * Receives WeChat payment results for the app and records them. The activity builds an IWXAPI in
 * onCreate and passes each launching or new intent to handleIntent, which calls back onResp on
 * this activity; onResp turns a payment result code into a string resource id stored as
 * wxPayStatus on the HomeInnApplication instance and then finishes. The other lifecycle overrides
 * wrap the superclass calls with tracing hooks and add no behaviour of their own.
 */
package com.lorrelix.homeinn.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.growingio.android.sdk.autoburry.VdsAgent
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.app.HomeInnApplication
import com.lorrelix.homeinn.util.Utils

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    @JvmField
    var _nbs_trace: NBSTraceUnit? = null
    private var wxApi: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        // The app id comes from the config entry WECHAT_KEY; handleIntent below needs this
        // instance, so it must be created first.
        wxApi = WXAPIFactory.createWXAPI(this, Utils.getConfigValue(this,"WECHAT_KEY"))
        wxApi!!.handleIntent(intent, this)
        NBSAppInstrumentation.activityCreateEndIns()
    }

    override fun onNewIntent(intent: Intent) {
        VdsAgent.onNewIntent(this, intent)
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent returns the latest one; wxApi was set in
        // onCreate, which runs before any onNewIntent.
        setIntent(intent)
        wxApi!!.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {

    }

    override fun onResp(resp: BaseResp) {
        // Only payment responses set wxPayStatus; other response types leave it unchanged but
        // still finish the activity.
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Each listed errCode picks its own message resource; any unlisted code falls back to
            // the same resource as -5, so for example errCode -6 yields pay_unsup_text.
            if (resp.errCode == 0) {
                (this.application as HomeInnApplication).wxPayStatus = R.string.pay_ok_text
            } else if (resp.errCode == -4) {
                (this.application as HomeInnApplication).wxPayStatus = R.string.pay_auth_text
            } else if (resp.errCode == -1) {
                (this.application as HomeInnApplication).wxPayStatus = R.string.pay_com_text
            } else if (resp.errCode == -3) {
                (this.application as HomeInnApplication).wxPayStatus = R.string.pay_send_text
            } else if (resp.errCode == -5) {
                (this.application as HomeInnApplication).wxPayStatus = R.string.pay_unsup_text
            } else if (resp.errCode == -2) {
                (this.application as HomeInnApplication).wxPayStatus = R.string.pay_cancel_text
            } else {
                (this.application as HomeInnApplication).wxPayStatus = R.string.pay_unsup_text
            }
        }
        finish()
    }

    /**
     * This and the following overrides only bracket the superclass call with tracing hooks.
     */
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
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }

}
