// Stand-in for Huawei HMS 2.x push's com.huawei.hms.support.api.push.PushReceiver: a BroadcastReceiver that hands
// a token broadcast (extra "device_token") to onToken and a message broadcast (extra "pushMsg", bytes) to onPushMsg.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        if (intent.hasExtra("device_token")) onToken(context, intent.getStringExtra("device_token"), extras);
        if (intent.hasExtra("pushMsg")) onPushMsg(context, intent.getByteArrayExtra("pushMsg"), extras);
    }

    public void onToken(Context context, String token, Bundle extras) {}

    public boolean onPushMsg(Context context, byte[] msg, Bundle extras) { return false; }
}
