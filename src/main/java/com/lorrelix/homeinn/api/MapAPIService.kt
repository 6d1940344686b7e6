/*
 * Declares Retrofit GETs for map features: a hotel's coordinates, bus services, the types of
 * nearby places, and nearby hotels paged by type.
 */
package com.lorrelix.homeinn.api

import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.BusService
import com.lorrelix.homeinn.model.NearbyHotel
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface MapAPIService {
    @GET("api/v3/hotels/coordinate")
    fun getHotelCoordinate(@Query("hotel_code") code: String): Call<ApiResponse<Any>>

    @GET("api/v4/configs/bus_services")
    fun busServices(): Call<ApiResponse<Array<BusService>>>

    @GET("api/v5/hotel_around/types")
    fun nearType():Call<ApiResponse<Array<ApiResponse.NearType>>>

    @GET("api/v5/hotel_around")
    fun nearBy(@Query("lat") lat:Double?,
               @Query("lng") lng:Double?,
               @Query("page") page:Int,
               @Query("type") type:String):Call<ApiResponse<Array<NearbyHotel>>>
}
