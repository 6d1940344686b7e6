/*
 * Ends FavoriteHotelActivity's favourites request. Both callbacks hide progress_layout first.
 * Success hands the hotels to the adapter, while any error shows no_data_layout, whose retry
 * button calls loadFavorites again.
 */
package com.lorrelix.homeinn.activity

import android.view.View
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Hotel
import kotlinx.android.synthetic.main.activity_favorite_hotel.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The favourite hotels for FavoriteHotelActivity: the loading view goes away; the hotels fill the
 * list, and a failed answer shows the error view with its retry button.
 */
class FavoriteLoadCallback(private val activity: FavoriteHotelActivity) : Callback<ApiResponse<Array<Hotel>>> {
    override fun onResponse(call: Call<ApiResponse<Array<Hotel>>>, response: Response<ApiResponse<Array<Hotel>>>) {
        activity.progress_layout.visibility = View.GONE
        val body = response.body()
        // On error, no_data_layout is shown, plus a toast when the server sent a message; the
        // adapter is not touched, so it keeps whatever rows it had.
        if (!response.isSuccessful || body?.result_code != 0) {
            activity.no_data_layout.visibility = View.VISIBLE
            body?.result?.let { activity.toast.show(it) }
            return
        }
        // data may be null even on success, and it is handed to setData as it is.
        activity.adapter.setData(body?.data)
    }

    override fun onFailure(call: Call<ApiResponse<Array<Hotel>>>, t: Throwable) {
        activity.progress_layout.visibility = View.GONE
        activity.no_data_layout.visibility = View.VISIBLE
    }
}
