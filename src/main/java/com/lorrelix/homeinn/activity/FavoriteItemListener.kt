/*
 * Handles the server's answer to a favourite removal. Success reloads the whole list through
 * loadFavorites instead of dropping the row locally.
 */
package com.lorrelix.homeinn.activity

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Answer of removing a favourite in FavoriteHotelActivity: the list is loaded again, or the message shown. */
class FavoriteItemListener(private val activity: FavoriteHotelActivity) : Callback<ApiResponse<Any>> {
    override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
        val body = response.body()
        if (response.isSuccessful && body?.result_code == 0) {
            activity.loadFavorites()
        } else {
            // An HTTP error or a non-zero result_code shows the server's message, or the
            // no-response text when there is no body or message.
            activity.toast.show(body?.result ?: activity.getString(R.string.label_api_no_response))
        }
    }

    override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
        activity.toast.show(R.string.label_api_no_response)
    }
}
