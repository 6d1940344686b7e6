/*
 * Callback that completes RegisterSuccessActivity's exit: it stores the fetched member and then
 * picks the next screen from activity.from.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The user info fetched when RegisterSuccessActivity is left: the new member is stored (keeping
 * the token it registered with), then the screen goes where registration was started from, as
 * after registering: "login" back to the login, "user" to the user tab, else the booking tab.
 */
class UserInfoCallback(private val activity: RegisterSuccessActivity) : Callback<ApiResponse<UserInfo>> {
    override fun onResponse(call: Call<ApiResponse<UserInfo>>, response: Response<ApiResponse<UserInfo>>) {
        activity.progressDialog.dismiss()
        val body = response.body()
        val user = body?.data
        // Any failure keeps the user on this screen with a message; nothing is stored and no
        // navigation happens.
        if (!response.isSuccessful || body?.result_code != 0 || user == null) {
            activity.toast.show(body?.result ?: activity.getString(R.string.label_api_no_response))
            return
        }
        // An empty token in the answer is replaced by the one the activity holds, so the saved
        // user keeps a token.
        if (user.auth_token.isEmpty()) user.auth_token = activity.authToken
        val dataManager = DataManager(activity)
        dataManager.saveUserInfo(Utils.mergeUserInfo(dataManager.getUserInfo(), user, 0))

        val intent = Intent()
        // e.g. from = "user" opens MainActivity on the user tab, while null or any other value
        // opens the home tab.
        if (activity.from == "login") {
            intent.setClass(activity, LoginActivity::class.java)
            intent.putExtra("register_success", true)
        } else {
            intent.setClass(activity, MainActivity::class.java)
            intent.putExtra("frag_type", if (activity.from == "user") R.id.main_tab_user else R.id.main_tab_home)
        }
        // CLEAR_TOP removes the screens above an existing instance of the target, so the
        // registration screens do not stay on the back stack.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        activity.startActivity(intent)
        activity.finish()
    }

    override fun onFailure(call: Call<ApiResponse<UserInfo>>, t: Throwable) {
        activity.progressDialog.dismiss()
        activity.toast.show(R.string.label_api_no_response)
    }
}
