/*
 * Declares Retrofit endpoints for UnionPay card binding, verification messages, card opening,
 * discount queries, payment and card verification. Every method other than postUnipay sends the
 * auth token with a single union_pay_pkg string and leaves the work to the server. Replies carry a
 * JsonObject, String, Boolean or PromoInfo inside ApiResponse.
 */
package com.lorrelix.homeinn.api

import com.google.gson.JsonObject
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.PromoInfo
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface UnionAPIService{
    /**
     * Takes plain order fields instead of a package string. price is an Int sent as its decimal
     * text.
     */
    @FormUrlEncoded
    @POST("api/v5/common_unipays")
    fun postUnipay(@Field("auth_token")token: String, @Field("order_code")order_code: String
        , @Field("price")price:Int, @Field("type")type:String): Call<ApiResponse<JsonObject>>

    /**
     * The bind, send-message, open-card and pay calls share this exact form shape, differing only
     * in path.
     */
    @FormUrlEncoded
    @POST("api/v3/unipay/bind")
    fun postBind(
        @Field("auth_token") token: String,
        @Field("union_pay_pkg") par: String
    ): Call<ApiResponse<String>>

    @FormUrlEncoded
    @POST("api/v5/unipay/send_message")
    fun postSendCode(
        @Field("auth_token") token: String,
        @Field("union_pay_pkg") par: String
    ): Call<ApiResponse<String>>

    @FormUrlEncoded
    @POST("api/v5/unipay/open_card")
    fun postBindPayCode(
        @Field("auth_token") token: String,
        @Field("union_pay_pkg") par: String
    ): Call<ApiResponse<String>>

    /**
     * This is the only GET here, so the token and package travel in the URL query rather than a
     * form body.
     */
    @GET("api/v3/unipay/query_reduce")
    fun getPromo(@Query("auth_token") token: String, @Query("union_pay_pkg") par: String): Call<ApiResponse<PromoInfo>>

    @FormUrlEncoded
    @POST("api/v5/unipay")
    fun postPay(
        @Field("auth_token") token: String,
        @Field("union_pay_pkg") par: String
    ): Call<ApiResponse<String>>

    /**
     * The reply data is parsed as a Boolean rather than a String.
     */
    @FormUrlEncoded
    @POST("api/v3/unipay/verify_card")
    fun postCodeVerify(
        @Field("auth_token") token: String,
        @Field("union_pay_pkg") par: String
    ): Call<ApiResponse<Boolean>>
}
