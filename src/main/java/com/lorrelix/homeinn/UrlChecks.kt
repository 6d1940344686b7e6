/*
 * Decides whether a menu or service URL leaves the web view, and opens it. Router URLs with the
 * homeinns or homeinn scheme go to the top-level openUrl, and any URL naming wx_userid is sent to
 * WeChat as a mini-program launch. isAppUrl is the test callers run before openApp, and
 * UrlUtils.UrlChecks only forwards to this object.
 */
package com.lorrelix.homeinn

import android.content.Context
import android.net.Uri
import com.lorrelix.homeinn.util.Utils
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Menu and service URLs that lead out of the web view: the app's own router URLs (opened natively)
 * and WeChat mini-program links (`wx_userid`, `wx_path`, optional `wx_appid`), opened in WeChat.
 */
object UrlChecks {
    @JvmStatic fun isNativeUrl(url: String?): Boolean = url != null && (url.startsWith("homeinns://") || url.startsWith("homeinn://"))
    /**
     * The match ignores case and looks anywhere in the URL, not only among query names.
     */
    @JvmStatic fun isDeepLink(url: String?): Boolean = url != null && url.contains("wx_userid", true)
    @JvmStatic fun isAppUrl(url: String?): Boolean = isNativeUrl(url) || isDeepLink(url)
    @JvmStatic fun openNative(context: Context?, url: String?) = openUrl(context, url)

    /** The mini-program path of a link, empty when it has none. */
    @JvmStatic fun extractWxPath(url: String): String = try { Uri.parse(url).getQueryParameter("wx_path") ?: "" } catch (e: Exception) { "" }

    @JvmStatic fun openApp(context: Context?, url: String?) {
        if (context == null || url == null) return
        // Router URLs are opened without a token and do not reach WeChat.
        if (isNativeUrl(url)) return openNative(context, url)
        val uri = Uri.parse(url)
        // A wx_appid in the link picks the app the WeChat API is created for; without one, the
        // value Utils.getMetaData gives for WECHAT_KEY is used.
        val api = WXAPIFactory.createWXAPI(context, uri.getQueryParameter("wx_appid") ?: Utils.getMetaData(context, "WECHAT_KEY"))
        val req = WXLaunchMiniProgram.Req()
        // A missing wx_userid or wx_path is sent as an empty string rather than null.
        req.userName = uri.getQueryParameter("wx_userid") ?: ""
        req.path = uri.getQueryParameter("wx_path") ?: ""
        req.miniprogramType = 0
        api.sendReq(req)
    }
}

/** The same checks under the spelling MoreServicesActivity uses. */
class UrlUtils {
    object UrlChecks {
        @JvmStatic fun isAppUrl(url: String?) = com.lorrelix.homeinn.UrlChecks.isAppUrl(url)
        @JvmStatic fun isDeepLink(url: String?) = com.lorrelix.homeinn.UrlChecks.isDeepLink(url)
        @JvmStatic fun openApp(context: Context?, url: String?) = com.lorrelix.homeinn.UrlChecks.openApp(context, url)
        @JvmStatic fun extractWxPath(url: String) = com.lorrelix.homeinn.UrlChecks.extractWxPath(url)
    }
}
