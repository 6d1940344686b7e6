/*
 * Declares Retrofit endpoints that load app-wide data: cities, landing and splash content, home
 * page configs, areas, metro lines, brands, trips and festivals. It also has two form posts that
 * report client and download-source info. Each method returns an unsent Call. All replies but
 * getLanding's wrap their data in ApiResponse, while getLanding's body is parsed straight into
 * LandingPage.
 */
package com.lorrelix.homeinn.api

import com.google.gson.JsonObject
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.AreaInfo
import com.lorrelix.homeinn.model.BrandDetail
import com.lorrelix.homeinn.model.BrandList
import com.lorrelix.homeinn.model.CityList
import com.lorrelix.homeinn.model.LandingPage
import com.lorrelix.homeinn.model.MetroLine
import com.lorrelix.homeinn.model.Splash
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface InitAPIService {
    @GET("api/v3/cities")
    fun getCities(@Query("version") version: String): Call<ApiResponse<CityList>>

    /**
     * The reply is not wrapped in ApiResponse, so the top-level JSON must match LandingPage
     * directly.
     */
    @GET("api/landing")
    fun getLanding(@Query("version") version: String): Call<LandingPage>

    @GET("api/v4/splashes")
    fun getTopEvent(@Query("code") code: String): Call<ApiResponse<Array<Splash>>>

    /**
     * The two getHomeData overloads hit different paths. This one sends an arbitrary query map to
     * index_configs, and the other sends fixed auth_token and city_code to indexs. Both reply with
     * a raw JsonObject.
     */
    @GET("api/v5/index_configs")
    fun getHomeData(@QueryMap args: Map<String, String>): Call<ApiResponse<JsonObject>>

    @GET("api/v6/indexs")
    fun getHomeData(
        @Query("auth_token") auth_token: String,
        @Query("city_code") city: String
    ): Call<ApiResponse<JsonObject>>


    /**
     * The city code fills the path, and the reply is parsed as AreaInfo.
     */
    @GET("api/v3/cities/{code}")
    fun getArea(@Path("code") code: String): Call<ApiResponse<AreaInfo>>


    @GET("api/v3/cities/subways")
    fun getMetro(@Query("city_code") code: String): Call<ApiResponse<Array<MetroLine>>>

    /**
     * lat and lng are sent as the Doubles' text, for example 31.2 becomes lat=31.2. The three
     * place names are URL-encoded free text.
     */
    @GET("api/v3/cities/location_city")
    fun getLocation(
        @Query("province") province: String,
        @Query("city") city: String,
        @Query("district") district: String,
        @Query("lat") lat: Double,
        @Query("lng") lng: Double
    ): Call<ApiResponse<ApiResponse.LocationCity>>

    /**
     * os_info is sent URL-encoded in the form body. The reply data is typed Any, so its shape is
     * left to the converter.
     */
    @FormUrlEncoded
    @POST("api/v5/client_infos")
    fun postInfo(@Field("os_info") info: String): Call<ApiResponse<Any>>

    /**
     * Sends udid and source as form fields, with the same Any-typed reply as postInfo.
     */
    @FormUrlEncoded
    @POST("api/download_origin")
    fun postLander(@Field("udid") id: String, @Field("source") source: String): Call<ApiResponse<Any>>

    @GET("api/v5/brands")
    fun getBrands(): Call<ApiResponse<BrandList>>

    @GET("api/v5/brands/{id}")
    fun getBrandDetail(@Path("id") id: String): Call<ApiResponse<BrandDetail>>

    /**
     * Trips are paged per city, using auth_token, city_code and page, and the reply stays a raw
     * JsonObject.
     */
    @GET("api/v5/schedules")
    fun getTrip(
        @Query("auth_token") auth_token: String, @Query("city_code") city: String,
        @Query("page") page: Int
    ): Call<ApiResponse<JsonObject>>

    @GET("api/v3/cities/brand")
    fun getBrandCities(@Query("brand") brand: String): Call<ApiResponse<Array<ApiResponse.CityBrief>>>

    /**
     * Takes no arguments and shares the CityBrief array reply with getBrandCities.
     */
    @GET("api/hours/cities")
    fun getHourCities(): Call<ApiResponse<Array<ApiResponse.CityBrief>>>

    @GET("api/v5/trips/notification")
    fun getTripNotification(@Query("auth_token") auth_token: String): Call<ApiResponse<ApiResponse.TripNotification>>

    @GET("api/festivals_v2")
    fun getFestivals(@Query("version") version: String): Call<ApiResponse<JsonObject>>
}
