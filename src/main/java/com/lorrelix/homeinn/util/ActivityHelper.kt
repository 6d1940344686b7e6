/*
 * Every entry except setup runs handleRouter directly; setup runs it only when the boolean extra
 * from_router is true. The sign-in screen opens only when Store's token is empty.
 */
package com.lorrelix.homeinn.util

import android.app.Activity
import android.content.Intent
import com.lorrelix.homeinn.data.Store

/**
 * What a screen opened by the homeinns:// router does on arrival: a router URL with
 * `needLogin=true` (extra "needlogin") opens the sign-in screen when nobody is signed in.
 */
object ActivityHelper {
    @JvmStatic fun handleRouter(activity: Activity) {
        // String.toBoolean is true only for "true" in any letter case, so a missing extra or "1"
        // leaves the screen as it is.
        if (activity.intent?.getStringExtra("needlogin")?.toBoolean() == true) redirectToLogin(activity)
    }

    @JvmStatic fun redirectToLogin(activity: Activity) {
        // The current screen is not finished, so it stays below the sign-in screen on the back
        // stack.
        if (Store.token().isEmpty()) activity.startActivity(Intent().setClassName(activity, activity.packageName + ".activity.LoginActivity"))
    }

    @JvmStatic fun handleRouterIntent(activity: Activity) = handleRouter(activity)
    @JvmStatic fun handleRouterLaunch(activity: Activity) = handleRouter(activity)
    @JvmStatic fun markFromRouter(activity: Activity) = handleRouter(activity)
    @JvmStatic fun onRouterLaunch(activity: Activity) = handleRouter(activity)
    @JvmStatic fun onRouterStart(activity: Activity) = handleRouter(activity)
    @JvmStatic fun prepareRouterActivity(activity: Activity) = handleRouter(activity)
    @JvmStatic fun setup(activity: Activity) {
        if (activity.intent?.getBooleanExtra("from_router", false) == true) handleRouter(activity)
    }
}
