/*
 * Ends AddContactActivity's save request. Both callbacks first dismiss the progress dialog that
 * AddContactClickListener showed, then report the outcome through the activity's toast.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Answer of AddContactActivity's postNewContact: on success the server's message is shown, then the
 * screen closes with RESULT_OK; otherwise the message (or the no-response text) is shown.
 */
class AddContactCallback(private val activity: AddContactActivity) : Callback<ApiResponse<Any>> {
    override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
        activity.progressDialog.dismiss()
        val body = response.body()
        if (response.isSuccessful && body?.result_code == 0) {
            // setResult and finish run inside the block handed to toast.show, not directly in this
            // method.
            activity.toast.show(body?.result) {
                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            }
        } else if (response.isSuccessful) {
            // An HTTP success with a non-zero result_code shows the server's message and keeps the
            // form open for another try.
            activity.toast.show(body?.result)
        } else {
            activity.toast.show(R.string.label_api_no_response)
        }
    }

    override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
        activity.progressDialog.dismiss()
        activity.toast.show(R.string.label_api_no_response)
    }
}
