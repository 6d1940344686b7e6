// Stand-in for Umeng push SDK's com.umeng.message.UmengNotificationClickHandler: a notification click opens the
// app, or runs dealWithCustomAction for an "after_open" of "go_custom".
package com.umeng.message;

import android.content.Context;
import android.content.Intent;
import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler implements UHandler {
    @Override
    public void handleMessage(Context context, UMessage msg) {
        if ("go_custom".equals(msg.after_open)) {
            dealWithCustomAction(context, msg);
        } else {
            // go_url and go_activity land here too; Umeng opens the url or activity for them.
            launchApp(context, msg);
        }
    }

    public void launchApp(Context context, UMessage msg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void dealWithCustomAction(Context context, UMessage msg) {}
}
