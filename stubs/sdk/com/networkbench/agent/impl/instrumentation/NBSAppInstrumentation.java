// Stand-in for Tingyun's NBSAppInstrumentation (APM hooks around life-cycle calls): records nothing.
package com.networkbench.agent.impl.instrumentation;

import android.content.Context;

public class NBSAppInstrumentation {
    public static void activityCreateEndIns() {}
    public static void activityRestartBeginIns(String name) {}
    public static void activityRestartEndIns() {}
    public static void activityResumeBeginIns(String name) {}
    public static void activityResumeEndIns() {}
    public static void activityStartEndIns() {}
    public static void applicationCreateBeginIns() {}
    public static void applicationCreateEndIns() {}
    public static void attachBaseContextBeginIns(Context context) {}
    public static void attachBaseContextEndIns() {}
}
