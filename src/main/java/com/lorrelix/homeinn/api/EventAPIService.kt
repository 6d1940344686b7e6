/*
 * Declares two Retrofit GETs for events, a list and one event's details looked up by a code in the
 * path, and both parse into ApiResponse.
 */
package com.lorrelix.homeinn.api

import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.EventDetail
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface EventAPIService {
    @GET("api/v3/activities")
    fun getEventList(): Call<ApiResponse<Array<EventDetail>>>

    @GET("api/v4/activities/{code}")
    fun getEventDetail(@Path("code") code: String): Call<ApiResponse<EventDetail>>
}
