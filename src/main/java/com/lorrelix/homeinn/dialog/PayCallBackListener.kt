/*
 * Handles the server's reply to a payment call sent while the owning OrderPayDialog's pwdDialog is
 * open, and reads and drives that dialog's shared fields. A result_code of 0 starts a user-info
 * refresh whose reply goes to owner.userCallBack, so the flow continues in UserCallback. Code 1022
 * closes the password dialog and toasts the server text. Every other outcome keeps pwdDialog open
 * with a tip so the user can retry.
 */
package com.lorrelix.homeinn.dialog

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

//封装一个回调处理方法
internal class PayCallBackListener(val owner: OrderPayDialog) : Callback<ApiResponse<Any>> {
    /**
     * On a network failure the no-response text appears inside pwdDialog, which stays open.
     */
    override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
        owner.showStatus(1048709)
        owner.pwdDialog.showTip(owner.res.getString(R.string.label_api_no_response))
    }

    override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
        if (response != null && response.isSuccessful) {
            val result = response.body()?.result_code
            // For example, 0 refreshes the user, 1022 dismisses the dialog, and any other code
            // (including a missing body) shows the server's result text, or an empty tip if that
            // text is null.
            if (result != null && result == 0) {
                owner.userApi.getUserInfo(owner.preferenceManager.getToken())
                        .enqueue(owner.userCallBack)
            } else if (result != null && result == 1022) {
                owner.showStatus(1048709)
                owner.pwdDialog.dismiss()
                owner.toast.show(response.body()?.result) { owner.userCallBack }
            } else {
                owner.showStatus(1048709)
                owner.pwdDialog.showTip(response.body()?.result ?: "")
            }
        } else {
            owner.showStatus(1048709)
            owner.pwdDialog.showTip(owner.res.getString(R.string.label_api_no_response))
        }
    }
}
