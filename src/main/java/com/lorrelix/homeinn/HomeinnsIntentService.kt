/*
 * Turns a Getui pass-through JSON payload that has a title, content and url into a local
 * notification. Tapping that notification broadcasts to HomeinnsPushReceiver with the url and the
 * message's task and message ids. Each stage sends feedback to Getui with its own action code:
 * 90001 here on receipt, 90002 when a Getui-displayed notification is clicked, and 90003 later in
 * HomeinnsPushReceiver. The other callbacks only log.
 */
package com.lorrelix.homeinn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat
import android.util.Log

import com.growingio.android.sdk.autoburry.VdsAgent
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.PushManager
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation

import org.json.JSONException

class HomeinnsIntentService : GTIntentService() {

    @Throws(JSONException::class)
    override fun onReceiveMessageData(context: Context?, tmsg: GTTransmitMessage?) {
        Log.d("Getui", "onReceiveMessageData : $tmsg")
        Log.d("Getui", "onReceiveMessageData : ${String(tmsg?.payload ?: ByteArray(0))}")
        // The payload is decoded with the platform default charset. A null message or a null
        // payload gives an empty text, so no notification is posted.
        val text = String(tmsg?.payload ?: ByteArray(0))
        // Receipt feedback is sent before the payload is checked. Empty or non-JSON payloads are
        // therefore still reported as received, with null ids if the message itself is null.
        PushManager.getInstance().sendFeedbackMessage(context, tmsg?.taskId, tmsg?.messageId,
                90001)
        if (text.isNotEmpty()) {

            // The payload must be a JSON object. Anything else posts nothing.
            val obj = try { NBSJSONObjectInstrumentation.init(text) } catch (e: JSONException) { return }
            // All three keys must be present. A payload missing any one of them posts nothing.
            if (obj.has("title") && obj.has("content") && obj.has("url")) {
                val title = obj.getString("title")
                val content = obj.getString("content")
                // 创建一个url数据 用来跳转到我们app
                val url = obj.getString("url")

                // The context must be non-null. A null context fails this cast with an exception,
                // because the target type is non-null.
                val manager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val notification: Notification?
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // Android O and later need a channel. Re-creating a channel that already has
                    // this id does not add a second one, so running this on every message is fine.
                    val mChannel = NotificationChannel("homeinn_channel_id", "homeinn_channel", NotificationManager.IMPORTANCE_DEFAULT)
                    manager.createNotificationChannel(mChannel)
                    val builders = Notification.Builder(context, "homeinn_channel_id")
                    builders.setSmallIcon(R.mipmap.ic_launcher)
                            .setWhen(System.currentTimeMillis())
                            .setLargeIcon(NBSBitmapFactoryInstrumentation.decodeResource(context!!.resources, R.drawable.ic_launcher))
                            .setContentTitle(title)
                            .setContentText(content)
                            .setAutoCancel(true)
                    notification = builders.build()
                    val intent = Intent(context, HomeinnsPushReceiver::class.java).putExtra("url", url)
                            .putExtra("task_id", tmsg?.taskId)
                            .putExtra("message_id", tmsg?.messageId)
                    // The id is the current time in milliseconds cut down to its low 32 bits, so
                    // it can be negative. Two messages in the same millisecond share an id, and
                    // the later one replaces the earlier notification and its intent.
                    val id = System.currentTimeMillis().toInt()
                    // VdsAgent is told about the PendingIntent both before and after it is
                    // created, with the same id, intent and flags.
                    VdsAgent.onPendingIntentGetBroadcastBefore(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    // Extras do not make PendingIntents distinct, so each notification uses its
                    // id as the request code to keep its own url and ids.
                    val pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    VdsAgent.onPendingIntentGetBroadcastAfter(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT, pendingIntent)
                    // The intent is set after build(). It is what fires when the user taps the
                    // notification.
                    notification.contentIntent = pendingIntent
                    // The notification id equals the request code, which pairs each notification
                    // with its own PendingIntent.
                    manager.notify(id, notification)
                    VdsAgent.onNotify(manager, id, notification)
                } else {
                    // Below O the compat builder is still given the channel id, which those
                    // platform versions ignore.
                    val builders = NotificationCompat.Builder(context!!, "homeinn_channel_id")
                    builders
                            .setContentText(content)
                            .setContentTitle(title)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setLargeIcon(NBSBitmapFactoryInstrumentation.decodeResource(context.resources,
                                    R.drawable.ic_launcher))
                            .setTicker(title)
                            .setAutoCancel(true)
                    notification = builders.build()
                    val intent = Intent(context, HomeinnsPushReceiver::class.java).putExtra("url", url)
                            .putExtra("task_id", tmsg?.taskId)
                            .putExtra("message_id", tmsg?.messageId)
                    val id = System.currentTimeMillis().toInt()
                    VdsAgent.onPendingIntentGetBroadcastBefore(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    // Uses the same request-code scheme as the O branch, so each notification
                    // keeps its own url and ids here too.
                    val pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    VdsAgent.onPendingIntentGetBroadcastAfter(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT, pendingIntent)
                    notification.contentIntent = pendingIntent
                    manager.notify(id, notification)
                    VdsAgent.onNotify(manager, id, notification)
                }
            }

        }
    }

    override fun onNotificationMessageArrived(context: Context?, msg: GTNotificationMessage?) {
        Log.d("Getui", "onNotificationMessageArrived : $msg")
    }

    override fun onReceiveServicePid(context: Context?, pid: Int) {
        Log.d("Getui", "onReceiveServicePid : $pid")
    }

    override fun onNotificationMessageClicked(context: Context?, msg: GTNotificationMessage?) {
        Log.d("Getui", "onNotificationMessageClicked : $msg.")
        // A click on a notification that Getui displayed itself reports action 90002 with that
        // message's ids.
        PushManager.getInstance().sendFeedbackMessage(context, msg?.taskId, msg?.messageId,
                90002)
    }

    override fun onReceiveCommandResult(context: Context?, cmd: GTCmdMessage?) {
        Log.d("Getui", "onReceiveCommandResult : $cmd")
    }

    override fun onReceiveClientId(context: Context?, clientId: String?) {
        Log.d("Getui", "onReceiveClientId : $clientId")
    }

    override fun onReceiveOnlineState(context: Context?, state: Boolean) {
        Log.d("Getui", "onReceiveOnlineState : $state")
    }

}
