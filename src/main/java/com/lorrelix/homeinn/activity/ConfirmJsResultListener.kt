/*
 * Click listener that confirms a pending WebView JavaScript dialog result, placing the confirm
 * call between the enter and exit hooks of the click instrumentation.
 */
package com.lorrelix.homeinn.activity

import android.view.View
import android.webkit.JsResult
import com.growingio.android.sdk.autoburry.VdsAgent
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation

internal class ConfirmJsResultListener(private val result: JsResult) : View.OnClickListener  {
    override fun onClick(v: View?) {
        NBSActionInstrumentation.onClickEventEnter(v, this)
        VdsAgent.onClick(this, v)
        result.confirm()
        NBSActionInstrumentation.onClickEventExit()
    }
}
