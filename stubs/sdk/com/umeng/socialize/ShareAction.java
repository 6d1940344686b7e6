// Stand-in for Umeng share SDK's com.umeng.socialize.ShareAction: share() answers cancelled (or success when a
// test called UMShareAPI.setShareSucceeds(true)) on the main looper.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseMediaObject;

public class ShareAction {
    private SHARE_MEDIA platform;
    private BaseMediaObject media;
    private String text;
    private UMShareListener callback;

    /**
     * The activity is dropped; Umeng's ShareAction keeps it to open the platform's app.
     */
    public ShareAction(Activity activity) {}

    public ShareAction setPlatform(SHARE_MEDIA platform) { this.platform = platform; return this; }
    public ShareAction withMedia(BaseMediaObject media) { this.media = media; return this; }
    public ShareAction withText(String text) { this.text = text; return this; }
    public ShareAction setCallback(UMShareListener callback) { this.callback = callback; return this; }
    public SHARE_MEDIA getPlatform() { return platform; }
    public BaseMediaObject getMedia() { return media; }
    public String getText() { return text; }

    public void share() {
        final UMShareListener l = callback;
        final SHARE_MEDIA p = platform;
        final boolean ok = UMShareAPI.shareSucceeds();
        if (l == null) return;
        l.onStart(p);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ok) l.onResult(p);
            else l.onCancel(p);
        });
    }
}
