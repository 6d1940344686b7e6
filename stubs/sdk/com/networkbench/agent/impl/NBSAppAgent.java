// Stand-in for Tingyun's NBSAppAgent (APM start-up): starts nothing.
package com.networkbench.agent.impl;

import android.content.Context;

public class NBSAppAgent {
    private static final NBSAppAgent INSTANCE = new NBSAppAgent();

    public static NBSAppAgent setLicenseKey(String key) { return INSTANCE; }
    public NBSAppAgent withLocationServiceEnabled(boolean enabled) { return this; }
    public void startInApplication(Context context) {}
}
