/*
 * Handles the reply to the postShangHaiBank request that StatusCallback enqueues for payment type
 * 8201. With result_code 0, it reads pay_url from the JSON data and opens WebViewActivity on that
 * URL with show_more set to false. Other codes toast the server's result text, and HTTP errors
 * toast the generic no-response string.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.content.Intent
import com.google.gson.JsonObject
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.model.ApiResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ShangYinCallback(val owner: OrderPayDialog, val context: Context) : Callback<ApiResponse<JsonObject>> {
    /**
     * A network failure only resets the status and shows no message.
     */
    override fun onFailure(call: Call<ApiResponse<JsonObject>>, t: Throwable) {
        owner.showStatus(1048709)
    }

    override fun onResponse(call: Call<ApiResponse<JsonObject>>, response: Response<ApiResponse<JsonObject>>) {
        if (response.isSuccessful) {
            owner.showStatus(1048709)
            val body = response.body()
            if (body != null && body.result_code == 0) {
                val data = body.data
                // If the pay_url key is absent or its value is empty, no activity starts and
                // nothing is shown.
                if (data != null && data.has("pay_url")) {
                    val url = data["pay_url"]?.asString
                    if (!url.isNullOrEmpty()) {
                        context.startActivity(Intent(context, WebViewActivity::class.java)
                                .putExtra("url_data", url).putExtra("show_more", false))
                    }
                }
            } else {
                owner.toast.show(body?.result)
            }
        } else {
            owner.showStatus(1048709)
            owner.toast.show(owner.res.getString(R.string.label_api_no_response))
        }
    }
}
