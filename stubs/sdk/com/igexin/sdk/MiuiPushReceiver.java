// Stand-in for Getui SDK's com.igexin.sdk.MiuiPushReceiver: Xiaomi channel callbacks; a pass-through message goes
// on to the app's Getui intent service. A broadcast carrying a MiPushMessage in the extra "message" is a
// pass-through message.
package com.igexin.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import java.nio.charset.StandardCharsets;

public class MiuiPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Object msg = intent.getSerializableExtra("message");
        if (msg instanceof MiPushMessage) onReceivePassThroughMessage(context, (MiPushMessage) msg);
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage msg) {
        if (msg == null || msg.getContent() == null) return;
        try {
            PushManager.deliverTransmit(msg.getContent().getBytes(StandardCharsets.UTF_8), null, msg.getMessageId());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage msg) {}
    public void onNotificationMessageClicked(Context context, MiPushMessage msg) {}
    public void onCommandResult(Context context, MiPushCommandMessage msg) {}
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage msg) {}
}
