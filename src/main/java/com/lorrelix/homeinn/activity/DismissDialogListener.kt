package com.lorrelix.homeinn.activity

import android.app.Dialog
import android.view.View
import com.growingio.android.sdk.autoburry.VdsAgent
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation

/**
 * Click listener that only closes the given dialog (a permission dialog or an alert dialog). The
 * tracking hooks wrap the dismiss call.
 */
internal class DismissDialogListener(private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(view: View?) {
        NBSActionInstrumentation.onClickEventEnter(view, this)
        VdsAgent.onClick(this, view)
        dialog.dismiss()
        NBSActionInstrumentation.onClickEventExit()
    }
}
