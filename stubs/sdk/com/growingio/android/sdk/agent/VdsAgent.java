// Stand-in for GrowingIO's older VdsAgent (analytics hooks): records nothing.
package com.growingio.android.sdk.agent;

import android.view.View;

public class VdsAgent {
    public static void onClick(Object listener, View view) {}
    public static void setFragmentUserVisibleHint(Object fragment, boolean visible) {}
    public static void onFragmentHiddenChanged(Object fragment, boolean hidden) {}
}
