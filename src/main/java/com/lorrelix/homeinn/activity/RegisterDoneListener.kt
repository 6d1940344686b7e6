/*
 * One instance is both the click handler and the Retrofit callback for its own request, carrying
 * the flow from the input check through to closing the screen.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.view.View
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.util.CardUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * "Done" on RegisterCompleteActivity: a valid ID number is saved with postUpdateUserCode under the
 * new member's token; on success the screen closes with RESULT_OK (the register-success screen then
 * shows the info as completed). An invalid number or a refused save shows a message.
 */
class RegisterDoneListener(private val activity: RegisterCompleteActivity) : View.OnClickListener, Callback<ApiResponse<Any>> {
    override fun onClick(v: View?) {
        // Surrounding spaces are dropped before validation, and the trimmed value is what gets
        // sent.
        val code = activity.userCode.text.toString().trim()
        if (!CardUtils.isValid(code)) {
            activity.toast.show(R.string.warning_right_input)
            return
        }
        activity.progressDialog.show()
        // A missing token is sent as an empty string instead of skipping the call; the server's
        // answer then decides.
        activity.userApi.postUpdateUserCode(activity.authToken ?: "", code).enqueue(this)
    }

    override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
        activity.progressDialog.dismiss()
        val body = response.body()
        // Only an HTTP success whose body has result_code 0 counts; a missing body fails this
        // test.
        if (response.isSuccessful && body?.result_code == 0) {
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        } else {
            // The server's own message is preferred; the generic no-response text covers a missing
            // body or message.
            activity.toast.show(body?.result ?: activity.getString(R.string.label_api_no_response))
        }
    }

    override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
        activity.progressDialog.dismiss()
        activity.toast.show(R.string.label_api_no_response)
    }
}
