// Stand-in for Tencent Bugly's Bugly (crash reporting + upgrade). The served crashreport_upgrade AAR fails bytecode
// verification under Robolectric (VerifyError in com.tencent.bugly.a) and its init talks to Bugly's servers, so: init
// reports nothing anywhere.
package com.tencent.bugly;

import android.content.Context;

public class Bugly {
    public static void init(Context context, String appId, boolean debug) {}
}
