/*
 * Extends the Getui Xiaomi receiver so that notification arrival and click events are reported to
 * VdsAgent before the parent handles them. Pass-through messages, command results and registration
 * results go straight to the parent unchanged.
 */
package com.lorrelix.homeinn

import android.content.Context

import com.growingio.android.sdk.autoburry.VdsAgent
import com.igexin.sdk.MiuiPushReceiver
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage

class GTMiuiPushReceiver : MiuiPushReceiver() {

    override fun onNotificationMessageArrived(context: Context?, msg: MiPushMessage?) {
        // VdsAgent is called ahead of super, so the event is recorded before the parent acts on
        // it.
        VdsAgent.onXiaoMiMessageArrived(this, context, msg)
        super.onNotificationMessageArrived(context, msg)
    }

    override fun onNotificationMessageClicked(context: Context?, msg: MiPushMessage?) {
        VdsAgent.onXiaoMiMessageClick(this, context, msg)
        super.onNotificationMessageClicked(context, msg)
    }

    /**
     * Overrides that only call super keep the parent's behaviour exactly as it is.
     */
    override fun onReceivePassThroughMessage(context: Context?, msg: MiPushMessage?) {
        super.onReceivePassThroughMessage(context, msg)
    }

    override fun onCommandResult(context: Context?, msg: MiPushCommandMessage?) {
        super.onCommandResult(context, msg)
    }

    override fun onReceiveRegisterResult(context: Context?, msg: MiPushCommandMessage?) {
        super.onReceiveRegisterResult(context, msg)
    }
}
