/*
 * Confirms a wallet top-up by showing a formatted message with the amount taken from the launching
 * intent. The done button and the back key both return to a wallet screen, passing special=true
 * and the balance item's view id as sel_side. Unlike WalletPayActivity it extends Activity
 * directly, and its other overrides only add monitoring hooks around the superclass calls.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.growingio.android.sdk.autoburry.VdsAgent
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.util.Utils

class WalletSuccessActivity : Activity() {
    @JvmField
    var _nbs_trace: NBSTraceUnit? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_wallet_success)
        // getIntExtra returns 0 when "price" is missing or not stored as an Int, so the message
        // then shows 0.
        findViewById<TextView>(R.id.wallet_success_des).text = Utils.formatText(getString(R.string.wallet_add_suc_des_format, intent.getIntExtra("price", 0)))
        findViewById<Button>(R.id.btn_done).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                // This does not call finish, so this screen stays on the back stack beneath the
                // detail screen.
                val intent = Intent(this@WalletSuccessActivity, UserWalletDetailActivity::class.java)
                intent.putExtra("special", true)
                intent.putExtra("sel_side", R.id.wallet_balance_item)
                startActivity(intent)
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Opens UserWalletActivity rather than the detail screen. super.onBackPressed then finishes
     * this activity.
     */
    override fun onBackPressed() {
        val intent = Intent(this, UserWalletActivity::class.java)
        intent.putExtra("special", true)
        intent.putExtra("sel_side", R.id.wallet_balance_item)
        startActivity(intent)
        super.onBackPressed()
    }

    /**
     * Key and lifecycle overrides below only bracket the superclass calls with monitoring hooks.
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
