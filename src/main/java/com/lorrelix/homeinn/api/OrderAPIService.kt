/*
 * Declares Retrofit endpoints for orders and payment. These cover listing, detail, cancel and
 * delete, checkout, order creation, signing for several payment channels, balance and credit
 * payment, scenic products, gift cards and review lists. Some paths start with a slash and others
 * do not. Retrofit resolves a leading-slash path from the host root, dropping any path in the base
 * URL, while the rest resolve under it. Requests mix form fields, field maps, query maps and a
 * JSON body, and every reply except postDefaultInvoice's comes back in ApiResponse.
 */
package com.lorrelix.homeinn.api

import com.google.gson.JsonObject
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Order
import com.lorrelix.homeinn.model.GiftCardOrderList
import com.lorrelix.homeinn.model.OrderCreateResult
import com.lorrelix.homeinn.model.OrderInfo
import com.lorrelix.homeinn.model.OrderList
import com.lorrelix.homeinn.model.Product
import com.lorrelix.homeinn.model.ScenicProduct
import com.lorrelix.homeinn.model.Ticket
import com.lorrelix.homeinn.model.UnionCardInfo
import retrofit2.Call
import com.lorrelix.homeinn.model.OrderResult
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface OrderAPIService {
    /**
     * Both form fields are non-null, so each call sends the token and room code in the body.
     */
    @FormUrlEncoded
    @POST("api/v5/trips/add_order")
    fun addOrders(
        @Field("auth_token") token: String,
        @Field("room_code") roomCode: String
    ): Call<ApiResponse<Any>>

    /**
     * The token goes in the query, so it appears in the request URL rather than a body.
     */
    @GET("api/v5/orders/{code}")
    fun getOrderDetail(
        @Path("code") code: String,
        @Query("auth_token") token: String
    ): Call<ApiResponse<OrderInfo>>

    /**
     * The Kotlin parameter is named type but is sent as the kind query, alongside the page number.
     */
    @GET("api/v6/orders")
    fun getOrders(
        @Query("auth_token") token: String, @Query("kind") type: String
        , @Query("page") page: Int
    ): Call<ApiResponse<OrderList>>

    /**
     * The leading slash makes this path resolve from the host root. The id fills the path, while
     * hotel_code and the token go in the query.
     */
    @GET("/api/v5/checkout/{id}")
    fun getOrderCheckInfo(
        @Path("id") id: String, @Query("hotel_code") code: String,
        @Query("auth_token") token: String
    ): Call<ApiResponse<JsonObject>>

    @FormUrlEncoded
    @POST("api/v3/orders/logic_delete")
    fun postDelOrder(
        @Field("order_no") order: String?, @Field("hotel_code") hotel: String?,
        @Field("auth_token") token: String, @Field("client_info") info: String
    ): Call<ApiResponse<Any>>

    /**
     * Every field here is non-null, so all four always reach the server.
     */
    @FormUrlEncoded
    @POST("api/v5/orders/cancel")
    fun postCancelOrder(
        @Field("order_code") order: String,
        @Field("hotel_code") hotel: String, @Field("auth_token") token: String,
        @Field("client_info") info: String
    ): Call<ApiResponse<Any>>

    /**
     * Although it is named get, this is a form POST with the token and client info in the body.
     */
    @FormUrlEncoded
    @POST("api/v3/users/score_code")
    fun getSendScoreCode(
        @Field("auth_token") token: String, @Field("client_info") info: String
    ): Call<ApiResponse<Any>>

    @GET("api/v3/unipay/query_card_info")
    fun getUnionInfo(@Query("auth_token") token: String): Call<ApiResponse<Array<UnionCardInfo>>>

    /**
     * The keys travel in the URL query string via QueryMap rather than in a form body, and the
     * reply stays a raw JsonObject.
     */
    @POST("api/v5/shpay/sign")
    fun postShangHaiBank(@QueryMap keys: Map<String, String>): Call<ApiResponse<JsonObject>>

    /**
     * The Alipay and Huabei signing calls both take a FieldMap sent URL-encoded in the body and
     * return PayPayload, so callers build the key set for each channel.
     */
    @FormUrlEncoded
    @POST("api/v5/alipay/sign")
    fun postAli(@FieldMap keys: Map<String, String>): Call<ApiResponse<ApiResponse.PayPayload>>

    @FormUrlEncoded
    @POST("api/v5/huabei")
    fun postHuabei(@FieldMap keys: Map<String, String>): Call<ApiResponse<ApiResponse.PayPayload>>

    /**
     * WeChat signing uses the same form-map pattern but parses the reply as PayOrderData.
     */
    @FormUrlEncoded
    @POST("api/v5/weixin/sign")
    fun postWx(@FieldMap keys: Map<String, String>): Call<ApiResponse<ApiResponse.PayOrderData>>

    /**
     * price is an Int sent as its decimal text, and trans_pass travels in the form body with the
     * order and hotel codes.
     */
    @FormUrlEncoded
    @POST("api/v5/balance_pay")
    fun postHomeinnPay(
        @Field("order_code") order_code: String, @Field("hotel_code") hotelCode: String
        , @Field("price") price: Int, @Field("trans_pass") pwd: String
        , @Field("auth_token") token: String
    ): Call<ApiResponse<Any>>

    /**
     * orderCode may be null, in which case Retrofit omits order_code from the form while the other
     * fields are still sent.
     */
    @FormUrlEncoded
    @POST("api/v5/ali_credit")
    fun postAliCredit(
        @Field("return_url") url: String, @Field("order_code") orderCode: String?
        , @Field("price") price: Int, @Field("auth_token") token: String
        , @Field("client_info") info: String
    ): Call<ApiResponse<Any>>

    /**
     * name is nullable and is dropped from the form when null. price, token and client info are
     * always sent.
     */
    @FormUrlEncoded
    @POST("api/v4/ali_credit/valid")
    fun postValidAli(
        @Field("name") name: String?, @Field("price") price: Int, @Field("auth_token") token: String,
        @Field("client_info") info: String
    ): Call<ApiResponse<Any>>


    // 景点
    @GET("/api/v4/scenics/products")
    fun getScenicProductList(@QueryMap map: HashMap<String, String>): Call<ApiResponse<Array<ScenicProduct>>>

    // 景点
    @GET("/api/v4/scenics/product_info")
    fun getScenicProductInfo(@Query("product_id") id: String): Call<ApiResponse<Array<Product>>>

    // 景点
    @GET("/api/v4/scenics/goods_info")
    fun getScenicGoodsInfo(@Query("product_id") id: String, @Query("goods_id") gid: String): Call<ApiResponse<Array<Ticket>>>

    // 礼品卡
    @GET("/api/v4/giftcards/order_list")
    fun getGiftCardOrderList(
        @Query("auth_token") auth_token: String, @Query("page") page: Int
    ): Call<ApiResponse<GiftCardOrderList>>

    // 礼品卡
    @GET("/api/v4/giftcards/show_order")
    fun getGiftCardShowOrder(
        @Query("auth_token") token: String, @Query("order_no") order_no: String
    ): Call<ApiResponse<ApiResponse.GiftCardShowOrder>>

    // 礼品卡
    @FormUrlEncoded
    @POST("/api/v4/giftcards/order_donation")
    fun postGiftCardDonation(
        @Field("auth_token") token: String, @Field("order_no") order_no: String
        , @Field("donation_name") donation_name: String, @Field("donation_email") donation_email: String
        , @Field("donation_words") donation_words: String, @Field("donation_mobile") donation_mobile: String
    ): Call<ApiResponse<Any>>

    // 礼品卡
    @FormUrlEncoded
    @POST("/api/v4/giftcards/resend_donation")
    fun resendGiftCard(@Field("order_no") order_no: String, @Field("auth_token") token: String): Call<ApiResponse<Any>>

    // 提交下单
    @FormUrlEncoded
    @POST("/api/v5/checkout")
    fun postOrderCheck(@FieldMap map: Map<String, String?>): Call<ApiResponse<JsonObject>>

    /**
     * This is a form POST with one field. The reply body is read as a plain String, not as
     * ApiResponse.
     */
    @FormUrlEncoded
    @POST("api/v4/invoices/{code}/set_default")
    fun postDefaultInvoice(
        @Path("code") code: String?,
        @Field("auth_token") info: String
    ): Call<String>

    // 获取待评价订单
    @GET("/api/v5/orders/score_orders")
    fun getScoreList(@Query("auth_token") token: String,
                     @Query("page") page: Int,
                     @Query("status") status: String = ""
    ): Call<ApiResponse<Array<Order>>>

    /**
     * Kotlin fills in the default status before Retrofit sees the call, so callers that omit it
     * still send a status query.
     */
    @GET("/api/v5/orders/youxuan_orders")
    fun getYouxunList(@Query("auth_token") token: String,
                      @Query("page") page: Int,
                      @Query("status") status: String = "2"
    ): Call<ApiResponse<Array<Order>>>

    /**
     * Sends the whole order as a JSON body and parses the reply as OrderCreateResult.
     * postCreateOrder posts to the same path as a form and expects OrderResult instead.
     */
    @POST("api/v5/orders")
    fun bodyCreateOrder(@Body keys:JsonObject):Call<ApiResponse<OrderCreateResult>>

    /** The form-encoded twin of createOrder (same path; the server reads a JSON or a form body). */
    @FormUrlEncoded
    @POST("api/v5/orders")
    fun postCreateOrder(@FieldMap params: HashMap<String, String>): Call<ApiResponse<OrderResult>>
}
