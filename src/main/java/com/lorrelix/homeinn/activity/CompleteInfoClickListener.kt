/*
 * Hands RegisterCompleteActivity the token held by RegisterSuccessActivity, as auth_token. The
 * owner must match request code 111 when the result returns.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.view.View

/**
 * "Complete your info" on RegisterSuccessActivity: opens RegisterCompleteActivity with the new
 * member's token; its RESULT_OK under request 111 marks the info completed.
 */
class CompleteInfoClickListener(private val activity: RegisterSuccessActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.startActivityForResult(Intent(activity, RegisterCompleteActivity::class.java)
                .putExtra("auth_token", activity.authToken), 111)
    }
}
