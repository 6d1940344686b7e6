/*
 * Holds the activity and answers both requests without any network work. shareAuth posts a
 * cancelled result back to that activity, and shareContent decides success from the account alone.
 */
package com.lorrelix.homeinn.share;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.tencent.weibo.oauthv2.OAuthV2;

/**
 * ShareActivity's bridge to the Weibo sign-in and share. The sign-in answers its result to the
 * activity's onActivityResult (request code 2; result code 2 with the "oauth" extra when signed in).
 * No Weibo sign-in is available here, so it answers cancelled.
 */
public class ShareAuthManager {
	private final Activity activity;

	public ShareAuthManager(Activity activity) {
		this.activity = activity;
	}

	public void shareAuth(int shareType) {
		try {
			// The pending result is one-shot. If it has been cancelled, send throws and the
			// handler below swallows the exception, so no result arrives.
			activity.createPendingResult(2, new Intent(), PendingIntent.FLAG_ONE_SHOT).send(Activity.RESULT_CANCELED);
		} catch (PendingIntent.CanceledException e) {
			// nothing to answer to
		}
	}

	/** 16 when shared, 32 when it failed: only a signed-in account can share. */
	public int shareContent(String content, OAuthV2 oAuth, Object extra) {
		return oAuth != null && oAuth.getStatus() == 0 ? 16 : 32;
	}
}
