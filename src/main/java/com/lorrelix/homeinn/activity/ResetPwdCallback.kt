/*
 * Handles the reply to a password reset request from the password screen. It restores the form
 * first. On a result code of 0 it shows a success toast, and dismissing that toast clears the
 * stored user through UserPrefs and closes the screen. Otherwise it shows the server's message, or
 * a fallback string when that message is empty.
 */
package com.lorrelix.homeinn.activity

import android.widget.LinearLayout
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.util.UserPrefs
import com.lorrelix.homeinn.activity.BaseActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import android.view.View

class ResetPwdCallback(private val activity: SettingPwdActivity) : Callback<ApiResponse<Any>> {

    override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
        activity.setState(BaseActivity.stateIdle())
        activity.findViewById<LinearLayout>(R.id.main_content).visibility = View.VISIBLE
        if (response != null && response.isSuccessful) {
            // Only result_code is checked; the body's data is never read.
            if (response.body()?.result_code == 0) {
                // The stored user is cleared only after the toast is dismissed, so the user must
                // sign in again with the new password.
                activity.toast.show(R.string.warning_rest_pwd_success, dismissListener =
                {
                    UserPrefs.clearUser(activity)
                    activity.finish()
                })
            } else {
                // For example, code 3 with an empty result shows warning_rest_pwd_failed, and code
                // 3 with a non-empty result shows that text.
                val msg = response.body()?.result
                if (msg.isNullOrEmpty()) {
                    activity.toast.show(R.string.warning_rest_pwd_failed)
                } else {
                    activity.toast.show(response.body()?.result)
                }
            }
        } else {
            // An HTTP error status or a null response is treated like no reply at all.
            activity.toast.show(R.string.label_api_no_response)
        }
    }

    override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
        activity.setState(BaseActivity.stateIdle())
        activity.findViewById<LinearLayout>(R.id.main_content).visibility = View.VISIBLE
        activity.toast.show(R.string.label_api_no_response)
    }
}
