/*
 * Declares Retrofit GET endpoints for configuration data. Each method returns an unsent Call, and
 * its JSON reply is parsed into ApiResponse around the declared type.
 */
package com.lorrelix.homeinn.api

import com.google.gson.JsonObject
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.ModuleData
import com.lorrelix.homeinn.model.WXSharePolicy
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface ConfigAPIService {
    @GET("api/v4/configs/more_services")
    fun getMoreServices(): Call<ApiResponse<Array<ModuleData>>>

    @GET("api/v5/configs/privacy_update_notes")
    fun getPrivacyUpdate(@Query("version") version: String): Call<ApiResponse<ApiResponse.PrivacyUpdateNotes>>

    /**
     * The share id fills the {id} path segment, and Retrofit URL-encodes it, so each id maps to
     * its own URL.
     */
    @GET("api/v5/share_policies/{id}")
    fun getWXSharePolicy(@Path("id") rj_share_id: String): Call<ApiResponse<WXSharePolicy>>

    @GET("api/v5/configs/hotel_services")
    fun getHotelServiceCode(@Query("version") version: String): Call<ApiResponse<JsonObject>>
}
