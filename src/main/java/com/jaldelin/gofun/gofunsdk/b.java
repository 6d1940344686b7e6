/*
 * Static entry points. a(context) keeps the application context rather than the one given, and
 * a(context, url) starts WebFragmentActivity with the URL as a string extra.
 */
package com.jaldelin.gofun.gofunsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** Entry points of the GoFun SDK: a(context) sets it up, a(context, url) opens a GoFun page in {@link WebFragmentActivity}. */
public final class b {
    private static Context appContext;

    public static void a(Context context) { appContext = context.getApplicationContext(); }

    public static void a(Context context, String url) {
        Intent intent = new Intent(context, WebFragmentActivity.class).putExtra("gofun_url", url);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
