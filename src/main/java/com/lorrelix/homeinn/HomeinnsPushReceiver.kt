/*
 * Handles taps on notifications posted by HomeinnsIntentService. It reports click feedback 90003
 * to Getui with the task and message ids carried as extras, then opens the stored url through
 * UrlRouter. Intents without a url extra get only the VdsAgent call and the log line.
 */
package com.lorrelix.homeinn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.growingio.android.sdk.autoburry.VdsAgent
import com.igexin.sdk.PushManager

class HomeinnsPushReceiver() : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        VdsAgent.onBroadcastReceiver(this, context, intent)
        Log.d("Getui", "HomeinnsPushReceiver onReceive")
        if (intent != null  && intent.hasExtra("url")) {
            val taksId = intent.getStringExtra("task_id")
            val msgId = intent.getStringExtra("message_id")
            PushManager.getInstance().sendFeedbackMessage(context, taksId, msgId,
                    90003)
            // The context must be non-null at this point. A null context throws here, after the
            // feedback has already been sent.
            val receiverContext = context!!
            val url = intent.getStringExtra("url")
            // 跳转到指定页面
            UrlRouter.openUrl(receiverContext, url)
        }
    }

}
