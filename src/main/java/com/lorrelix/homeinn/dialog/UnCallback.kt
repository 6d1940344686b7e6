/*
 * Handles the reply to postUnipay, which StatusCallback enqueues for types 8198 and 8199. With
 * result_code 0, it takes the transaction number tn from the JSON data and passes it to the
 * UnionPay SDK. When owner.payType is "android_pay" it calls startSEPay with owner.seType;
 * otherwise it calls startPay. Error codes toast the server text, and HTTP or network failures
 * toast the no-response string.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import com.google.gson.JsonObject
import com.unionpay.UPPayAssistEx
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class UnCallback(val owner: OrderPayDialog, val context: Context) : Callback<ApiResponse<JsonObject>> {
    override fun onResponse(call: Call<ApiResponse<JsonObject>>?, response: Response<ApiResponse<JsonObject>>?) {
        // The status is reset first, so every response path clears it.
        owner.showStatus(1048709)
        if (response != null && response.isSuccessful) {
            val body = response.body()
            if (body != null && body.result_code == 0) {
                Utils.log("response-->" + response?.body()!!.data)
                val tn = response?.body()!!.data!!.get("tn").asString
                Utils.log("response-->" + tn)
                if (owner.payType == "android_pay") {
                    UPPayAssistEx.startSEPay(context, null, null, tn, "00", owner.seType)
                } else {
                    UPPayAssistEx.startPay(context, null, null, tn, "00")
                }
            } else {
                owner.toast.show(body?.result)
            }
        } else {
            owner.toast.show(owner.res.getString(R.string.label_api_no_response))
        }
    }

    override fun onFailure(call: Call<ApiResponse<JsonObject>>?, t: Throwable?) {
        owner.showStatus(1048709)
        owner.toast.show(owner.res.getString(R.string.label_api_no_response))
    }
}
