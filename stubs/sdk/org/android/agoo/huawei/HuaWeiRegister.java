// Stand-in for Umeng push's Huawei vendor channel org.android.agoo.huawei.HuaWeiRegister (no HMS here).
package org.android.agoo.huawei;

import android.app.Application;

public class HuaWeiRegister {
    public static void register(Application application) {}
}
