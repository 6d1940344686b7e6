// Stand-in for GrowingIO's VdsAgent (analytics hooks): the app makes each real call itself, so these record nothing.
package com.growingio.android.sdk.autoburry;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;

public class VdsAgent {
    public static void onClick(Object listener, View view) {}
    public static void onSetViewVisibility(View view, int visibility) {}
    public static void showDialog(Dialog dialog) {}
    public static void loadUrl(View webView, String url) {}
    public static void setWebChromeClient(Object webView, Object client) {}
    public static void onProgressChangedStart(Object webView, int progress) {}
    public static void onProgressChangedEnd(Object webView, int progress) {}
    public static void setFragmentUserVisibleHint(Object fragment, boolean visible) {}
    public static void onFragmentHiddenChanged(Object fragment, boolean hidden) {}
    public static void onFragmentResume(Object fragment) {}
    public static void onFragmentPause(Object fragment) {}
    public static void onOptionsItemSelected(Object owner, MenuItem item) {}
    public static void handleClickResult(boolean result) {}
    public static void onItemClick(Object listener, AdapterView<?> parent, View view, int position, long id) {}
    public static void onCheckedChanged(Object listener, RadioGroup group, int checkedId) {}
    public static void onFocusChange(Object listener, View view, boolean hasFocus) {}
    public static void onBroadcastReceiver(BroadcastReceiver receiver, Context context, Intent intent) {}
    public static void onNewIntent(Object activity, Intent intent) {}
    public static void onNotify(NotificationManager manager, int id, Notification notification) {}
    public static void onPendingIntentGetBroadcastBefore(Context context, int requestCode, Intent intent, int flags) {}
    public static void onPendingIntentGetBroadcastAfter(Context context, int requestCode, Intent intent, int flags, PendingIntent result) {}
    public static void onXiaoMiMessageArrived(Object receiver, Context context, Object message) {}
    public static void onXiaoMiMessageClick(Object receiver, Context context, Object message) {}
}
