// Stand-in for Getui SDK's com.igexin.sdk.PushService: the push connection service (none here; binds to nothing).
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {
    @Override public IBinder onBind(Intent intent) { return null; }
}
