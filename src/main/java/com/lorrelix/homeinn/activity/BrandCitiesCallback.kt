/*
 * Decides whether ControlActivity's search form is shown once the brand's cities arrive. Both
 * callbacks hide the progress layout. On success the city codes are stored on the activity, and
 * then main_scroll is either revealed, or hidden while cityAlert shows.
 */
package com.lorrelix.homeinn.activity

import android.view.View
import com.lorrelix.homeinn.model.ApiResponse
import kotlinx.android.synthetic.main.activity_control.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Arrays

/**
 * The cities of ControlActivity's brand. Their codes are kept; when the current city is not one of
 * them the screen is hidden behind the switch-city alert, otherwise it is shown. A failure shows the
 * screen as it is.
 */
class BrandCitiesCallback(private val activity: ControlActivity) : Callback<ApiResponse<Array<ApiResponse.CityBrief>>> {
    override fun onResponse(call: Call<ApiResponse<Array<ApiResponse.CityBrief>>>, response: Response<ApiResponse<Array<ApiResponse.CityBrief>>>) {
        activity.progress_layout.visibility = View.GONE
        // An HTTP error, a non-zero result_code or missing data leaves cities null and takes the
        // show-as-is path; cityCodes then keeps its earlier value.
        val cities = response.body()?.takeIf { response.isSuccessful && it.result_code == 0 }?.data
        if (cities == null) {
            activity.main_scroll.visibility = View.VISIBLE
            return
        }
        val codes = cities.map { it.code }.toTypedArray()
        activity.cityCodes = codes
        val current = activity.currentCity
        // This is a substring test on the printed array: codes ["010","021"] print as "[010,
        // 021]", so a current code "021" counts as covered. With no current city, the form is
        // shown.
        if (current != null && !Arrays.toString(codes).contains(current.code)) {
            activity.main_scroll.visibility = View.GONE
            activity.cityAlert.show()
        } else {
            activity.main_scroll.visibility = View.VISIBLE
        }
    }

    override fun onFailure(call: Call<ApiResponse<Array<ApiResponse.CityBrief>>>, t: Throwable) {
        activity.progress_layout.visibility = View.GONE
        activity.main_scroll.visibility = View.VISIBLE
    }
}
