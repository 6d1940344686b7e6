/*
 * Turns a URL string into an Intent and starts it. intentFor is the one place where schemes are
 * told apart. UrlRouter.openUrl adds a source extra, or falls back to a screen named by source;
 * the top-level openUrl adds need_token for web pages. Both add FLAG_ACTIVITY_NEW_TASK when
 * started from a non-Activity context, as Android requires, and neither keeps state between calls.
 */
package com.lorrelix.homeinn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens the URLs the server, push messages and pages hand to the app:
 * `homeinns://<Activity>?k=v` starts that screen of the `activity` package (MainActivity when there
 * is none) with every query parameter as a lower-cased string extra and `from_router=true`, as
 * WebViewActivity's router does; `homeinn://` URIs are intent URIs; web URLs open in WebViewActivity.
 */
object UrlRouter {
    /** [source] names where the URL came from ("push"), or, starting with ".", the screen to open when there is no URL. */
    @JvmStatic
    @JvmOverloads
    fun openUrl(context: Context, url: String?, source: String = "") {
        // A null intent (no URL, or an unknown scheme) falls back only when source starts with
        // ".": openUrl(ctx, null, ".activity.MainActivity") opens <package>.activity.MainActivity,
        // and any other source ends the call with nothing started.
        val intent = intentFor(context, url)
                ?: if (source.startsWith(".")) Intent().setClassName(context, context.packageName + source) else return
        // A fallback source names a class rather than an origin, so it is not passed on as the
        // source extra.
        if (source.isNotEmpty() && !source.startsWith(".")) intent.putExtra("source", source)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    @JvmStatic fun open(context: Context, url: String?) = openUrl(context, url)
    @JvmStatic fun route(context: Context, url: String?) = openUrl(context, url)

    /** A screen opened by the router with startActivityForResult has nothing to hand back. */
    @JvmStatic fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    }

    @JvmStatic fun intentFor(context: Context, url: String?): Intent? {
        // Null and empty URLs give no intent, which both openUrl functions treat as nothing to
        // open.
        if (url.isNullOrEmpty()) return null
        return when {
            url.startsWith("homeinns://") -> {
                val uri = Uri.parse(url)
                val name = context.packageName + ".activity." + uri.host
                // Class.forName checks that the screen exists. A host naming no class falls back
                // to MainActivity instead of failing at startActivity, and so does a missing host,
                // which turns into the text "null" in the name.
                val target = try {
                    Class.forName(name); name
                } catch (e: Exception) {
                    context.packageName + ".activity.MainActivity"
                }
                Intent().setClassName(context, target).apply {
                    // Only the keys are lower-cased: ?Hotel_Code=A1 becomes the extra hotel_code
                    // with the value "A1".
                    uri.queryParameterNames.forEach { putExtra(it.toLowerCase(), uri.getQueryParameter(it)) }
                    putExtra("from_router", true)
                }
            }
            url.startsWith("homeinn://") -> Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            // The "http" prefix also matches https; WebViewActivity reads the page from url_data.
            url.startsWith("http") -> Intent().setClassName(context, context.packageName + ".activity.WebViewActivity").putExtra("url_data", url)
            else -> null
        }
    }
}

/** Opens [url] in the app: router URLs natively, web pages in WebViewActivity (with the user's token when [needToken]). */
fun openUrl(context: Context?, url: String?, needToken: Boolean = false) {
    if (context == null || url.isNullOrEmpty()) return
    val intent = UrlRouter.intentFor(context, url) ?: return
    // need_token is put only for web pages, the intents aimed at WebViewActivity.
    if (url.startsWith("http")) intent.putExtra("need_token", needToken)
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}
