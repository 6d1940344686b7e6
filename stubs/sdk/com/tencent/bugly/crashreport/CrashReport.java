// Stand-in for Tencent Bugly's CrashReport (crash reporting): a caught exception is reported nowhere.
package com.tencent.bugly.crashreport;

public class CrashReport {
    public static void postCatchedException(Throwable throwable) {}
}
