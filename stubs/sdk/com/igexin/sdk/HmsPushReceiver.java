// Stand-in for Getui SDK's com.igexin.sdk.HmsPushReceiver: Huawei channel callbacks; a message's bytes go on to
// the app's Getui intent service as a pass-through message.
package com.igexin.sdk;

import android.content.Context;
import android.os.Bundle;
import com.huawei.hms.support.api.push.PushReceiver;

public class HmsPushReceiver extends PushReceiver {
    @Override
    public void onToken(Context context, String token, Bundle extras) {}

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle extras) {
        if (msg == null) return false;
        try {
            PushManager.deliverTransmit(msg, null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return true;
    }
}
