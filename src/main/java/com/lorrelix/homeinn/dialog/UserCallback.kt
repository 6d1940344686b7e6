/*
 * Refreshes the stored user after a payment; it is the reply to the getUserInfo call that
 * PayCallBackListener enqueues on result_code 0. Whatever the outcome, it closes pwdDialog, sets
 * owner.afterWalletPay and calls owner.loadData, so the dialog reloads even if the refresh fails.
 */
package com.lorrelix.homeinn.dialog

import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class UserCallback(val owner: OrderPayDialog) : Callback<ApiResponse<UserInfo>> {
    override fun onResponse(call: Call<ApiResponse<UserInfo>>?, response: Response<ApiResponse<UserInfo>>?) {
        owner.showStatus(1048709)
        owner.pwdDialog.dismiss()
        if (response != null && response.isSuccessful) {
            val result = response.body()?.result_code
            if (result != null && result == 0 && response.body()?.data != null) {
                val info = response.body()?.data
                val token = owner.preferenceManager.getToken()
                // An empty auth_token from the server is filled from the saved token. The user is
                // merged and saved only when a non-empty token results.
                if (info != null && !token.isNullOrEmpty() && info.auth_token.isEmpty()) {
                    info.auth_token = token
                }
                if (info != null && info.auth_token.isNotEmpty()) {
                    val user = Utils.mergeUser(owner.preferenceManager.getUser(), info, 0)
                    owner.preferenceManager.saveUser(user)
                }
            }
        }
        owner.afterWalletPay = true
        owner.loadData()
    }

    override fun onFailure(call: Call<ApiResponse<UserInfo>>?, t: Throwable?) {
        owner.showStatus(1048709)
        owner.pwdDialog.dismiss()
        // A failure still marks afterWalletPay and reloads, the same as a response.
        owner.afterWalletPay = true
        owner.loadData()
    }
}
