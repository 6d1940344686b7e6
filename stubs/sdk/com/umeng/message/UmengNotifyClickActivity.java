// Stand-in for Umeng push SDK's com.umeng.message.UmengNotifyClickActivity: the activity a vendor-channel
// notification opens; an intent that carries the message JSON in the extra "body" is handed to onMessage.
package com.umeng.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UmengNotifyClickActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("body")) onMessage(intent);
    }

    public void onMessage(Intent intent) {}
}
