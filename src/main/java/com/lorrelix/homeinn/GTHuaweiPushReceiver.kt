/*
 * Receives Huawei push callbacks and passes each token and message on to two Getui receiver
 * objects, so both Getui paths see the same events. A token goes to the parent first, then to
 * HmsPushReceiver and then to HmsPushSubReceiver. A message goes to the sub-receiver first.
 */
package com.lorrelix.homeinn

import android.content.Context
import android.os.Bundle
import android.util.Log

import com.huawei.hms.support.api.push.PushReceiver
import com.igexin.sdk.HmsPushReceiver
import com.igexin.sdk.HmsPushSubReceiver

class GTHuaweiPushReceiver: PushReceiver() {

    private val hmsPushReceiver = HmsPushReceiver()

    private val hmsPushSubReceiver = HmsPushSubReceiver()

    override fun onToken(context: Context?, token: String?, extras: Bundle?) {
        super.onToken(context, token, extras)
        Log.d("upsilon", "GTHuaweiPushReceiver onToken > $token")
        hmsPushReceiver.onToken(context, token, extras)
        hmsPushSubReceiver.onToken(context, token, extras)
    }

    override fun onPushMsg(context: Context?, msg: ByteArray?, extras: Bundle?): Boolean {
        // A null message is logged as an empty string. The bytes are decoded with the platform
        // default charset, and only for this log line.
        Log.d("upsilon", "GTHuaweiPushReceiver onPushMsg > ${String(msg ?: ByteArray(0))}")
        hmsPushSubReceiver.onPushMsg(context, msg, extras)
        hmsPushReceiver.onPushMsg(context, msg, extras)
        // Returns false after both receivers have had the message.
        return false
    }

}
