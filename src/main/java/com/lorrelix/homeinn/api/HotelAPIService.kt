/*
 * Declares the Retrofit endpoints for hotel search, rooms, daily and hourly prices, comments,
 * coupon hotels, POI and city lookups, and room selection. Callers build the Call and then execute
 * or enqueue it. Each reply is parsed into ApiResponse, wrapping either a model class or a raw
 * Gson JsonObject or JsonArray that callers read field by field. Most list searches take a
 * QueryMap, so the caller decides which filters go out. Paths carry their own prefixes, from v3 to
 * v6 plus hours, so one interface spans several server API groups.
 */
package com.lorrelix.homeinn.api

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Banner
import com.lorrelix.homeinn.model.DailyPrices
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.model.Hotel2
import com.lorrelix.homeinn.model.HotelComment
import com.lorrelix.homeinn.model.HotelInfo
import com.lorrelix.homeinn.model.HotelListData
import com.lorrelix.homeinn.model.HourRoomType
import com.lorrelix.homeinn.model.Poi
import com.lorrelix.homeinn.model.RoomDetail
import retrofit2.Call
import com.lorrelix.homeinn.model.OrderInfo
import com.lorrelix.homeinn.model.DisneyTicket
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Every path here lacks a leading slash, so each request resolves under the path of the base URL
 * the Retrofit instance is built with.
 */
interface HotelAPIService {
    @GET("api/v5/hotels/{code}")
    fun getHotelInfo(@Path("code") cdoe: String): Call<ApiResponse<HotelInfo>>

    /**
     * Both values are non-null Strings, so every request carries both hotel_code and room_type.
     */
    @GET("api/v3/rooms/detail_info")
    fun getRoomDetail(@Query("hotel_code") hotel: String, @Query("room_type") type: String): Call<ApiResponse<RoomDetail>>

    /**
     * The page number is sent as its decimal text, for example page=2, and the reply is a List of
     * comments for that page.
     */
    @GET("api/v3/comments")
    fun getHotelComment(@Query("hotel_code") code: String, @Query("page") page: Int): Call<ApiResponse<List<HotelComment>>>

    /**
     * Each map entry becomes one URL-encoded query parameter. An empty map sends the bare path
     * with no filters.
     */
    @GET("api/v5/daily_prices")
    fun getRoomInfo(@QueryMap keys: Map<String, String>): Call<ApiResponse<DailyPrices>>

    /**
     * Uses the same QueryMap pattern as getRoomInfo, but the reply is parsed into the HourRules
     * type nested in DailyPrices.
     */
    @GET("api/v5/daily_prices/hour_rules")
    fun getHourRules(@QueryMap keys: Map<String, String>): Call<ApiResponse<DailyPrices.HourRules>>

    /**
     * Filters come wholly from the caller's map. The reply is the HotelRoom type nested in
     * ApiResponse rather than a top-level model.
     */
    @GET("api/v5/rooms")
    fun getHotelRoom(@QueryMap keys: Map<String, String>): Call<ApiResponse<ApiResponse.HotelRoom>>

    /**
     * This is the JSON-body overload of postSelectRoom. The JsonObject is written as the request
     * body by the Retrofit instance's converter, and the reply stays a raw JsonObject. Kotlin
     * chooses between this and the form overload by argument types.
     */
    @POST("api/v5/select_room")
    fun postSelectRoom(@Body quest: JsonObject): Call<ApiResponse<JsonObject>>

    /** The map room choice's form: rooms, buildings and floors as comma lists; the answer holds the room numbers. */
    @FormUrlEncoded
    @POST("api/v5/select_room")
    fun postSelectRoom(@Field("order_code") order: String?, @Field("room_nums") rooms: String, @Field("building_nums") buildings: String,
                       @Field("floor_nums") floors: String, @Field("type") type: Int, @Field("auth_token") token: String,
                       @Field("client_info") client: String): Call<ApiResponse<Array<String>>>


    /**
     * The reply is a single HotelListData object rather than an array, so paging or totals come
     * back inside that object.
     */
    @GET("api/v6/hotels")
    fun getHotelList(@QueryMap keys: Map<String, String>): Call<ApiResponse<HotelListData>>


    /**
     * Uses the same path, map type and result type as getCouponHourHotelList, so requests from the
     * two differ only in the keys callers put in the map.
     */
    @GET("api/hours/hotels")
    fun getHourHotelList(@QueryMap keys: Map<String, String>): Call<ApiResponse<Array<Hotel>>>

    /**
     * Requires a concrete HashMap rather than any Map. The hotel code goes in the path and the map
     * entries become query parameters.
     */
    @GET("api/hours/hotels/{code}/room_type_v3")
    fun getHourHotelRoom(@Path("code") code: String, @QueryMap args: HashMap<String, String>): Call<ApiResponse<Array<HourRoomType>>>


    @GET("api/hours/hotels")
    fun getCouponHourHotelList(@QueryMap keys: Map<String, String>): Call<ApiResponse<Array<Hotel>>>

    /**
     * 获取优惠券分类
     */
    @GET("api/v5/coupon_hotels/cities")
    fun getCouponHotelCities(@Query("auth_token")token:String,
                             @Query("type_number")type_number:String,
                             @Query("ticket_type")ticket_type:String):Call<ApiResponse<JsonObject>>
    /**
     * 获取优惠券分类
     */
    @GET("api/v5/coupon_hotels/brands")
    fun getCouponHotelBrands(@Query("auth_token")token:String,
                             @Query("city_code")city_code:String,
                             @Query("type_number")type_number:String,
                             @Query("ticket_type")ticket_type:String):Call<ApiResponse<JsonObject>>

    @GET("api/v5/coupon_hotels")
    fun getCouponList(@QueryMap keys: Map<String, String>):Call<ApiResponse<HotelListData>>


    /**
     * Recommended hotels are parsed as Banner items, not as Hotel objects.
     */
    @GET("api/v6/recommend_hotels")
    fun getRecommendHotels(@QueryMap args:Map<String,String>):Call<ApiResponse<Array<Banner>>>

    /**
     * City search keeps the reply as a raw JsonArray, so callers read its elements without a model
     * class.
     */
    @GET("api/v6/cities/search")
    fun getSupperSearch(@QueryMap args:Map<String,String>):Call<ApiResponse<JsonArray>>

    /**
     * The search reply is parsed as an array of Hotel2, a different model from the Hotel used by
     * the hour lists.
     */
    @GET("api/v6/hotels/search")
    fun getHotelSearch(@QueryMap args:Map<String,String>):Call<ApiResponse<Array<Hotel2>>>

    /**
     * Retrofit URL-encodes keywords and city_name, so non-ASCII text such as Chinese names is sent
     * safely in the query.
     */
    @GET("api/v6/pois/search")
    fun getPoiSearch(@Query("keywords")key:String,
                     @Query("city_name")city:String,
                     @Query("page")page:Int):Call<ApiResponse<Array<Poi>>>

    @GET("api/v5/select_room")
    fun getSelectRoom(@Query("order_code")order:String?,@Query("type")kind:Int,
                      @Query("auth_token")token:String,@Query("client_info")client:String)
       :Call<ApiResponse<JsonObject>>
    /**
     * The city code fills the path segment, and the reply is left as a raw JsonObject.
     */
    @GET("api/v4/city_satellite_infos/{city_code}")
    fun getCityConfigs(@Path("city_code")city_code:String):Call<ApiResponse<JsonObject>>

    /** The order with its stay services (same path as OrderAPIService.getOrderDetail). */
    @GET("api/v5/orders/{code}")
    fun getServiceInfo(@Path("code") code: String, @Query("auth_token") token: String): Call<ApiResponse<OrderInfo>>

    // No declared twin: path chosen here and served by the backend replacement.
    @GET("api/v5/disney_tickets")
    fun getDisneyTicket(@Query("auth_token") token: String, @Query("start_date") startDate: String,
                        @Query("end_date") endDate: String): Call<ApiResponse<DisneyTicket>>
}
