/*
 * Click listener that dismisses the PermissionDialog it was built with, placing the dismiss call
 * between the enter and exit hooks of the click instrumentation.
 */
package com.lorrelix.homeinn.activity

import android.view.View
import com.growingio.android.sdk.autoburry.VdsAgent
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.lorrelix.homeinn.dialog.PermissionDialog

internal class DismissPermissionDialogListener(private val dialog: PermissionDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        NBSActionInstrumentation.onClickEventEnter(v, this)
        VdsAgent.onClick(this, v)
        dialog.dismiss()
        NBSActionInstrumentation.onClickEventExit()
    }
}
