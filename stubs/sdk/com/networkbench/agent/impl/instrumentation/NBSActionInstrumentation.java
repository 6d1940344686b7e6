// Stand-in for Tingyun's NBSActionInstrumentation (APM hooks around clicks and keys): records nothing.
package com.networkbench.agent.impl.instrumentation;

import android.view.MenuItem;
import android.view.View;

public class NBSActionInstrumentation {
    public static void onClickEventEnter(View view, Object listener) {}
    public static void onClickEventExit() {}
    public static void onItemClickEnter(View view, int position, Object listener) {}
    public static void onItemClickExit() {}
    public static void onKeyDownAction(int keyCode, String name) {}
    public static void onOptionsItemSelectedEnter(MenuItem item, Object owner) {}
    public static void onOptionsItemSelectedExit() {}
}
