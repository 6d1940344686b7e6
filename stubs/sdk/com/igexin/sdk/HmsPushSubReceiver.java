// Stand-in for Getui SDK's com.igexin.sdk.HmsPushSubReceiver: Huawei channel sub-receiver (messages are handled
// by HmsPushReceiver; nothing to do here).
package com.igexin.sdk;

import android.content.Context;
import android.os.Bundle;
import com.huawei.hms.support.api.push.PushReceiver;

public class HmsPushSubReceiver extends PushReceiver {
    @Override public void onToken(Context context, String token, Bundle extras) {}
    @Override public boolean onPushMsg(Context context, byte[] msg, Bundle extras) { return false; }
}
