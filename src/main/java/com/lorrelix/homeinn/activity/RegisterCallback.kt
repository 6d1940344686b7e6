/*
 * Handles the server reply to a registration request sent from the password screen. Every outcome
 * first returns that screen to idle and shows its main content again. A success shows a toast, and
 * only when the toast is dismissed does the code store the returned auth token and navigate away.
 * Any other outcome shows a failure message. The target screen depends on the activity's `from`
 * value.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.AuthData
import com.lorrelix.homeinn.activity.BaseActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit calls onResponse for any HTTP reply, including error statuses, and onFailure when no
 * usable reply arrives.
 */
class RegisterCallback(private val owner: BaseActivity) : Callback<ApiResponse<AuthData>> {
    // RegisterCompleteActivity also makes one (never enqueued); the password screen is the one it serves.
    private val activity get() = owner as SettingPwdActivity

    override fun onResponse(call: Call<ApiResponse<AuthData>>?, response: Response<ApiResponse<AuthData>>?) {
        // The loading state and hidden content set by the click handler are undone here before
        // branching, so every path leaves the form usable.
        activity.setState(BaseActivity.stateIdle())
        activity.findViewById<LinearLayout>(R.id.main_content).visibility = View.VISIBLE
        if (response != null && response.isSuccessful) {
            // Both conditions are required: a result_code of 0 with null data falls through to the
            // warning_reg_failed toast.
            if (response.body()?.result_code == 0 && response.body()?.data != null) {
                // The server's result text is shown when non-empty, otherwise the localized
                // success string; navigation waits in dismissListener so the message is seen
                // first.
                activity.toast.show(if (response.body()?.result.isNullOrEmpty()) activity.getString(R.string.title_regist_success) else response.body()?.result, dismissListener =
                {
                    response.body()?.data?.let { data ->

                        activity.authToken = data.auth_token
                        // The screen goes back to loading with hidden content while the next
                        // activity starts, so the form is not used again.
                        activity.setState(BaseActivity.stateLoading())
                        activity.findViewById<LinearLayout>(R.id.main_content).visibility = View.GONE

                        val intent = Intent()
                        // "login" opens LoginActivity with register_success=true, "user" opens
                        // MainActivity on the user tab, and any other value, including the empty
                        // default, opens the home tab.
                        if (activity.from == "login") {
                            intent.setClass(activity, LoginActivity::class.java)
                            intent.putExtra("register_success", true)
                        } else {
                            if (activity.from == "user") {
                                intent.setClass(activity, MainActivity::class.java)
                                intent.putExtra("frag_type", R.id.main_tab_user)
                            } else {
                                intent.setClass(activity, MainActivity::class.java)
                                intent.putExtra("frag_type", R.id.main_tab_home)
                            }
                        }
                        // With CLEAR_TOP, if the target is already in the back stack, the
                        // activities above it are finished instead of a new copy being stacked.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        activity.startActivity(intent)
                        // Finishing keeps Back from returning to a completed registration form.
                        activity.finish()
                    } ?: throw NullPointerException()
                })
                // Returning here skips the failure toast below.
                return
            }
            // Reached when the HTTP call succeeded but result_code was non-zero or data was null.
            activity.toast.show(R.string.warning_reg_failed)
        } else {
            // A null response or a non-2xx status gets the generic no-response message.
            activity.toast.show(R.string.label_api_no_response)
        }
    }

    /**
     * Network or conversion errors restore the form the same way as a reply does.
     */
    override fun onFailure(call: Call<ApiResponse<AuthData>>?, t: Throwable?) {
        activity.setState(BaseActivity.stateIdle())
        activity.findViewById<LinearLayout>(R.id.main_content).visibility = View.VISIBLE
        activity.toast.show(R.string.label_api_no_response)
    }

}
