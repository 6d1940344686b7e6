/*
 * Declares Retrofit endpoints for travel planning: schedules and agendas, strategies and scenic
 * spots, weather, traffic stations and trip searches. It also has form posts that add or delete
 * schedule entries. Many replies stay raw JsonObject for callers to read by key. Paths with a
 * leading slash resolve from the host root, and the others resolve under the base URL's path.
 */
package com.lorrelix.homeinn.api

import com.google.gson.JsonObject
import com.lorrelix.homeinn.model.AddTravel
import com.lorrelix.homeinn.model.AgendaDetail
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.StrategyDetail
import retrofit2.Call
import com.lorrelix.homeinn.model.TravelStrategy
import com.lorrelix.homeinn.model.City
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface TravelAPIService {
    @GET("api/v5/schedules/{id}")
    fun getSchedule(
        @Path("id") id: String,
        @Query("auth_token") token: String
    ): Call<ApiResponse<JsonObject>>

    /**
     * The leading slash makes this resolve from the host root. account_level is sent as a query
     * string beside the path id.
     */
    @GET("/api/v5/strategies/{id}")
    fun getStrategyDetail(
        @Path("id") id: String,
        @Query("account_level") account_level: String
    ): Call<ApiResponse<StrategyDetail>>

    /**
     * The id fills the path, while the token and kind go in the query, and the reply stays a raw
     * JsonObject.
     */
    @GET("/api/v5/tuniu_schedules/{id}")
    fun getTuniuSchedules(
        @Path("id") id: String,
        @Query("auth_token") token: String,
        @Query("kind") kind: String
    ): Call<ApiResponse<JsonObject>>

    /**
     * Unlike getSchedule, this path has no leading slash, so it resolves under the base URL's
     * path.
     */
    @GET("api/v5/agendas/{id}")
    fun getAgendasDetail(
        @Path("id") id: String,
        @Query("account_level") account_level: String
    ): Call<ApiResponse<AgendaDetail>>

    /**
     * Requires a concrete HashMap of extra query keys, sent alongside the id in the path.
     */
    @GET("api/v4/scenics/{id}")
    fun getScenicDetail(
        @Path("id") code: String,
        @QueryMap args: HashMap<String, String>
    ): Call<ApiResponse<JsonObject>>

    /**
     * The code fills {id} in the path, and the token goes in the query.
     */
    @GET("api/v5/weathers/{id}")
    fun getWeathers(
        @Path("id") code: String,
        @Query("auth_token") token: String
    ): Call<ApiResponse<JsonObject>>

    /**
     * postStrategies and postTraffic both form-POST to /api/v5/schedules. Fixed fields auth_token,
     * kind and trip_date are sent first, and the caller's map adds the rest. Here that is
     * strategy_id plus extras, while postTraffic adds its traffic keys.
     */
    @FormUrlEncoded
    @POST("/api/v5/schedules")
    fun postStrategies(
        @Field("auth_token") token: String,
        @Field("kind") kind: Int, @Field("trip_date") tripDate: String,
        @Field("strategy_id") id: String, @FieldMap args: HashMap<String, String>
    ): Call<ApiResponse<AddTravel>>

    /**
     * The reply here stays a raw JsonObject, whereas postStrategies parses an AddTravel.
     */
    @FormUrlEncoded
    @POST("/api/v5/schedules")
    fun postTraffic(
        @Field("auth_token") token: String,
        @Field("kind") kind: Int, @Field("trip_date") tripDate: String,
        @FieldMap trafficMap:HashMap<String,String>
    ): Call<ApiResponse<JsonObject>>


    /**
     * The id fills the path while auth_token travels in the form body.
     */
    @FormUrlEncoded
    @POST("api/v5/schedules/{id}/delete")
    fun postDeleteAgendas(@Field("auth_token") token: String,
                          @Path("id") id: String):Call<ApiResponse<Any>>

    /**
     * All three values are non-null strings, so kind and version are always sent with the token.
     */
    @GET("api/v5/trips/traffic_codes")
    fun getTrafficCities(@Query("auth_token")token:String,
                         @Query("kind")kind:String,
                         @Query("version")version:String):Call<ApiResponse<JsonObject>>

    @GET("api/v5/trips/search_trips")
    fun getTraffics(@Query("auth_token")token:String,
                    @Query("from_station")from:String,
                    @Query("to_station")to:String,
                    @Query("date")date:String,
                    @Query("kind")kind:String,
                    @Query("page")page:Int):Call<ApiResponse<JsonObject>>

    // No declared twin: paths chosen here and served by the backend replacement.
    @GET("api/v5/strategies")
    fun getStrategies(@Query("city_code") cityCode: String, @Query("page") page: Int): Call<ApiResponse<TravelStrategy?>>

    /**
     * Returns a paged list of cities parsed into City objects. getScenicCities has the same shape
     * at a scenic path.
     */
    @GET("api/v5/strategies/cities")
    fun getStrategyCities(@Query("page") page: Int): Call<ApiResponse<Array<City>>>

    @GET("api/v4/scenics/cities")
    fun getScenicCities(@Query("page") page: Int): Call<ApiResponse<Array<City>>>

    /**
     * Hot scenic spots for each city and page come back as a raw JsonObject.
     */
    @GET("api/v4/scenics/hot")
    fun getHotScenic(@Query("city_code") cityCode: String, @Query("page") page: Int): Call<ApiResponse<JsonObject>>
}
