/*
 * Click listener that dismisses the PermissionDialog it was built with, between the enter hooks
 * and the exit hook that wrap every tracked click.
 */
package com.lorrelix.homeinn.activity

import android.view.View
import com.growingio.android.sdk.autoburry.VdsAgent
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.lorrelix.homeinn.dialog.PermissionDialog

internal class PermissionDialogDismissListener(private val dialog: PermissionDialog) : View.OnClickListener {

    override fun onClick(view: View?) {
        NBSActionInstrumentation.onClickEventEnter(view, this)
        VdsAgent.onClick(this, view)
        dialog.dismiss()
        NBSActionInstrumentation.onClickEventExit()
    }
}
