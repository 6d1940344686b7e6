// Stand-in for Tencent Bugly's Beta (upgrade checks): keeps the settings the app makes; a check finds no upgrade.
package com.tencent.bugly.beta;

import android.app.Activity;
import java.util.ArrayList;
import java.util.List;

public class Beta {
    public static boolean autoCheckUpgrade = true;
    public static List<Class<? extends Activity>> canShowUpgradeActs = new ArrayList<>();
    public static long initDelay;
    public static int upgradeDialogLayoutId;
    public static long upgradeCheckPeriod;

    public static void checkUpgrade(boolean isManual, boolean isSilence) {}
}
