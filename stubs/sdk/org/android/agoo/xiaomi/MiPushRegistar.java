// Stand-in for Umeng push's Xiaomi vendor channel org.android.agoo.xiaomi.MiPushRegistar (no Xiaomi push here).
package org.android.agoo.xiaomi;

import android.content.Context;

public class MiPushRegistar {
    public static void register(Context context, String appId, String appKey) {}
}
