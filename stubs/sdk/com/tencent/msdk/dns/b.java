// Stand-in for the obfuscated entry point of Tencent's HTTPDNS SDK: init does nothing; names resolve through the system.
package com.tencent.msdk.dns;

import android.content.Context;

public class b {
    public static void a(Context context, a_2 config) {}
}
