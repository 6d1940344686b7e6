// Stand-in for Umeng share SDK's com.umeng.socialize.UMShareAPI. Third-party sign-in and share answer cancelled,
// unless a test says otherwise through setSignInResult / setShareSucceeds. isInstall asks the package manager
// for the platform's client app (SMS and e-mail always count as installed).
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import com.umeng.socialize.bean.SHARE_MEDIA;
import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    public static final int ACTION_GET_PROFILE = 2;
    private static Map<String, String> signInResult;
    private static boolean shareSucceeds;
    private UMShareConfig config = new UMShareConfig();

    private UMShareAPI() {}

    /**
     * A new object on each call, so a config set on one is lost; Umeng's get gives one shared
     * instance.
     */
    public static UMShareAPI get(Context context) { return new UMShareAPI(); }

    /** Test hook: the user data the next sign-ins answer (uid, openid, ...); null makes them answer cancelled. */
    public static void setSignInResult(Map<String, String> data) { signInResult = data; }

    /** Test hook: whether shares now answer success (true) or cancelled (false, the default). */
    public static void setShareSucceeds(boolean succeeds) { shareSucceeds = succeeds; }

    static boolean shareSucceeds() { return shareSucceeds; }

    public void setShareConfig(UMShareConfig config) { this.config = config; }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        String pkg;
        switch (platform) {
            case WEIXIN: case WEIXIN_CIRCLE: pkg = "com.tencent.mm"; break;
            case QQ: pkg = "com.tencent.mobileqq"; break;
            case SINA: pkg = "com.sina.weibo"; break;
            default: return true;
        }
        try {
            activity.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        final Map<String, String> data = signInResult == null ? null : new HashMap<>(signInResult);
        listener.onStart(platform);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (data != null) listener.onComplete(platform, ACTION_GET_PROFILE, data);
            else listener.onCancel(platform, ACTION_GET_PROFILE);
        });
    }

    /**
     * Empty here; Umeng's passes the platform's result back to the listener, which this stub
     * answers by itself.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
