/*
 * Declares the user-account HTTP endpoints as a Retrofit interface. These cover login and sign-up,
 * contacts and favourites, coupons and points, invoices, the wallet, phone changes, messages, gift
 * cards and third-party travel orders. Retrofit generates the implementation, and each method only
 * builds a Call; nothing is sent until the caller runs execute or enqueue on it. No session is
 * held here, so every authenticated request carries the caller's auth_token as a query or form
 * field. Most responses are parsed into ApiResponse with a payload type per endpoint, but
 * updateUserInfo reads a bare JsonObject.
 */
package com.lorrelix.homeinn.api

import com.google.gson.JsonObject
import com.lorrelix.homeinn.model.AccountInfo
import com.lorrelix.homeinn.model.Activation
import com.lorrelix.homeinn.model.AirportTpOrder
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.BalanceInfo
import com.lorrelix.homeinn.model.CarOrder
import com.lorrelix.homeinn.model.CommentItem
import com.lorrelix.homeinn.model.Contact
import com.lorrelix.homeinn.model.Coupon2
import com.lorrelix.homeinn.model.Delivery
import com.lorrelix.homeinn.model.Feedback
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.model.HomeData
import com.lorrelix.homeinn.model.Invoice
import com.lorrelix.homeinn.model.LoginData
import com.lorrelix.homeinn.model.MemberConfig
import com.lorrelix.homeinn.model.MessageListData
import com.lorrelix.homeinn.model.PointDetail
import com.lorrelix.homeinn.model.RegisterData
import com.lorrelix.homeinn.model.ScenicOrder
import com.lorrelix.homeinn.model.ScenicOrder2
import com.lorrelix.homeinn.model.ScoreItem
import com.lorrelix.homeinn.model.ScoreRecord
import com.lorrelix.homeinn.model.TradeItem
import com.lorrelix.homeinn.model.TuniuOrder
import com.lorrelix.homeinn.model.TuniuOrder2
import com.lorrelix.homeinn.model.UnionCardInfo
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.model.YXCoupon

import retrofit2.Call
import com.lorrelix.homeinn.model.Coupon
import com.lorrelix.homeinn.model.AuthData
import com.lorrelix.homeinn.model.UserInfo2
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * A path written without a leading slash resolves under the base URL's own path, while a path
 * starting with "/" resolves from the host root and drops that path. Both kinds appear below, so
 * they only reach the same route when the base URL has no path. Several methods share one path and
 * differ only in the fields they send or the type they parse.
 */
interface UserAPIService {
    @POST("api/collection/new")
    @FormUrlEncoded
    fun postAddFavoriteHotel(@Field("auth_token") token: String, @Field("hotel_code") hotel: String): Call<ApiResponse<Any>>

    @POST("api/collection/destroy")
    @FormUrlEncoded
    fun postDelFavoriteHotel(@Field("auth_token") token: String, @Field("hotel_code") hotel: String): Call<ApiResponse<Any>>

    /**
     * Five required String fields go in the body, and the payload is parsed as Activation.
     */
    @POST("api/v2/activations")
    @FormUrlEncoded
    fun postActivation(@Field("udid") udid: String, @Field("emp_id") emp_id: String,
                       @Field("hotel_code") hotel: String, @Field("auth_token") token: String,
                       @Field("client_info") info: String): Call<ApiResponse<Activation>>

    /**
     * Query parameters are appended in declaration order, giving ?phone=…&name=…; postRestPwd
     * below sends the same phone and name keys together with a code.
     */
    @GET("api/v3/user/forget_password_code")
    fun getResetCode(@Query("phone") phone: String, @Query("name") name: String): Call<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("api/v3/user/forget_password")
    fun postRestPwd(@Field("phone") tel: String, @Field("code") code: String, @Field("name") name: String,
                    @Field("password") password: String): Call<ApiResponse<Any>>

    /**
     * Only one passwords field and the token are sent, with no separate old-password key, so
     * changeWalletPwd's two-field form does not apply here.
     */
    @FormUrlEncoded
    @POST("api/v3/user/change_password")
    fun postChangePwd(@Field("passwords") passwords: String, @Field("auth_token") token: String): Call<ApiResponse<Any>>


    @GET("api/v3/user/sms_login_code")
    fun getLoginCode(@Query("phone") phone: String, @Query("name") name: String): Call<ApiResponse<Any>>

    // 验证码登录
    @FormUrlEncoded
    @POST("api/v3/user/sms_login")
    fun getCodeLogin(@FieldMap args: Map<String, String?>): Call<ApiResponse<UserInfo>>

    /**
     * The whole form body comes from the map, one field per entry, so the caller decides every
     * key. Values are non-null Strings, which matches Retrofit's rule that a field map may not
     * hold null values.
     */
    @FormUrlEncoded
    @POST("api/v4/user/sign_in")
    fun getLogin(@FieldMap keys: Map<String, String>): Call<ApiResponse<UserInfo>>

    // 注册 发送验证码
    @FormUrlEncoded
    @POST("api/v2/user/sign_up_code")
    fun getSignUpCode(@Field("phone") phone: String): Call<ApiResponse<Any>>

    // 注册 校验验证码
    @FormUrlEncoded
    @POST("api/v2/user/verify_sms_code")
    fun postValidCode(@Field("phone") phone: String, @Field("code") code: String): Call<ApiResponse<Any>>

    // 验证码登录（新）
    @FormUrlEncoded
    @POST("/api/v5/user/sign_up")
    fun verifySignupCodeNew(@Field("phone") tel: String, @Field("code") code: String, @Field("os_info") info: String)
            :Call<ApiResponse<RegisterData>>

    // 验证码登录 创建用户（新）
    @FormUrlEncoded
    @POST("/api/v5/user/sign_up")
    fun postRegisterAndThird(@Field("phone") phone: String, @Field("code") code: String, @Field("os_info") public_parameter: String,
                 @Field("channel_code") utm_source: String, @Field("open_id") open_id: String,
                 @Field("type") type: String): Call<ApiResponse<RegisterData>>

    /**
     * open_id and type identify the third-party account, and phone, password and user_code are all
     * required Strings. A caller lacking one of them must still pass some value.
     */
    @FormUrlEncoded
    @POST("/api/v5/third_parties/sign_in")
    fun signByThird(@Field("open_id") open_id :String, @Field("type") type: String, @Field("phone") phone: String,
                    @Field("password") pwd : String, @Field("user_code") code : String): Call<ApiResponse<UserInfo>>

    /**
     * Takes the same open_id and type pair as signByThird plus the session token, and also parses
     * UserInfo.
     */
    @FormUrlEncoded
    @POST("/api/v5/third_parties/destroy")
    fun destroyByThird(@Field("open_id") open_id :String, @Field("type") type: String,
                    @Field("auth_token") token: String): Call<ApiResponse<UserInfo>>

    /**
     * Kotlin fills the version default at the call site, so getUserNum(token) still sends version
     * as a key with no value; only null would drop a query parameter entirely.
     */
    @GET("api/v5/users/other_info")
    fun getUserNum(@Query("auth_token") token: String, @Query("version") version: String = ""): Call<ApiResponse<AccountInfo>>

    /**
     * This is the paged form of the contacts list; getContact further down calls the same path
     * without a page parameter.
     */
    @GET("api/v3/contacts")
    fun getContacts(@Query("auth_token") token: String, @Query("page") page: Int): Call<ApiResponse<Array<Contact>>>

    /**
     * The form body is built entirely from the map. Declaring HashMap means callers must pass that
     * concrete type, not any Map.
     */
    @FormUrlEncoded
    @POST("api/v3/contacts/new")
    fun postNewContact(@FieldMap args: HashMap<String, String>): Call<ApiResponse<Any>>

    /**
     * Same map-driven body as postNewContact, so the caller's keys decide which contact is changed
     * and what is written.
     */
    @FormUrlEncoded
    @POST("api/v3/contacts/update")
    fun postUpdateContact(@FieldMap args: HashMap<String, String>): Call<ApiResponse<Any>>

    /**
     * Map-driven like the two calls above; each entry becomes one form field, and a null value in
     * the map is rejected by Retrofit.
     */
    @FormUrlEncoded
    @POST("api/v3/contacts/destroy")
    fun postDeleteContact(@FieldMap args: HashMap<String, String>): Call<ApiResponse<Any>>

    /**
     * Paged list parsed as Hotel items; the Int page is rendered as decimal text.
     */
    @GET("api/v4/favourites")
    fun getFavoriteHotels(@Query("auth_token") token: String, @Query("page") page: Int): Call<ApiResponse<Array<Hotel>>>

    /**
     * Defaults are applied by Kotlin at the call site. getCoupons(token) sends auth_token,
     * ticket_type=2 and client_info=android, and omits type because Retrofit skips null query
     * values. Passing a type adds it as a fourth parameter.
     */
    @GET("api/v4/coupons")
    fun getCoupons(@Query("auth_token") token: String, @Query("type") type: String? = null, @Query("ticket_type") ticketType: String = "2", @Query("client_info") client: String= "android"): Call<ApiResponse<Array<Coupon2>>>

    /**
     * Both filters default to empty strings, not null, so they are always present in the query
     * even when the caller gives none.
     */
    @GET("api/v3/coupons/external_coupons")
    fun getExternalCoupons(@Query("auth_token") token: String, @Query("type") type: String = "", @Query("status") status: String = ""): Call<ApiResponse<Array<Coupon2>>>

    /**
     * With only a token, this requests ?auth_token=…&type=0&page=0; paging starts at 0 unless the
     * caller passes another page.
     */
    @GET("api/v4/yx_coupons/coupons_v2")
    fun queryYXCoupons(@Query("auth_token") token: String, @Query("type") type: String = "0", @Query("page") page: Int = 0): Call<ApiResponse<Array<YXCoupon>>>

    /**
     * Here type comes before the token, unlike queryPointDetail, so positional callers must order
     * the arguments differently for the two calls.
     */
    @GET("api/v4/users/query_point")
    fun getUserScore(@Query("type") type: String, @Query("auth_token") token: String, @Query("page") page: Int): Call<ApiResponse<Array<ScoreRecord>>>

    /**
     * Same three inputs as getUserScore with the token first, parsed as PointDetail items.
     */
    @GET("api/v4/users/query_a_point_detail")
    fun queryPointDetail(@Query("auth_token") token: String, @Query("type") type: String, @Query("page") page: Int): Call<ApiResponse<Array<PointDetail>>>

    /**
     * Takes no arguments, so the request carries no auth_token.
     */
    @GET("api/v4/users/shopping")
    fun getScoreRecommend(): Call<ApiResponse<Array<ScoreItem>>>

    @GET("api/v5/users/new_info")
    fun getUserInfo(@Query("auth_token") token: String): Call<ApiResponse<UserInfo>>

    /**
     * Reuses ScoreRecord, the item type of getUserScore, and pages the same way.
     */
    @GET("api/v4/users/carbon")
    fun getUserCarbonScore(@Query("auth_token") token: String, @Query("page") page: Int): Call<ApiResponse<Array<ScoreRecord>>>

    /**
     * Like getScoreRecommend, it sends no token or parameters.
     */
    @GET("api/v4/feedbacks")
    fun getFeedback(): Call<ApiResponse<Array<Feedback>>>

    /**
     * type is an Int here but a String on most other endpoints; Retrofit renders both as plain
     * text in the query.
     */
    @GET("api/v2/users/comments")
    fun getUserComment(@Query("auth_token") token: String, @Query("type") type: Int): Call<ApiResponse<Array<CommentItem>>>

    /**
     * Nine required String fields, including grade, go in the body in parameter order. The dates
     * are sent as whatever string the caller built.
     */
    @FormUrlEncoded
    @POST("api/v3/comments")
    fun postComment(@Field("auth_token") token: String, @Field("hotel_code") code: String,
                    @Field("arr_date") arr: String, @Field("dep_date") dep: String,
                    @Field("booking_no") no: String, @Field("target") target: String,
                    @Field("grade") grade: String, @Field("content") content: String,@Field("order_code") order_code :String): Call<ApiResponse<Any>>
    /**
     * The payload type is Any, so callers read the outcome from the ApiResponse wrapper rather
     * than from a typed body.
     */
    @GET("api/v5/wallets/first_use")
    fun checkWalletPwd(@Query("auth_token") token: String): Call<ApiResponse<Any>>

    /**
     * The token and the new password go in the form body, not the URL.
     */
    @FormUrlEncoded
    @POST("api/v5/wallets/open_password")
    fun setWalletPwd(@Field("auth_token") token: String, @Field("password") password: String): Call<ApiResponse<Any>>

    /**
     * id_no and phone are sent as query parameters alongside the token.
     */
    @GET("api/v5/wallets/reset_sms_code")
    fun getWalletPwdCode(@Query("auth_token") token: String, @Query("id_no") id: String, @Query("phone") phone: String): Call<ApiResponse<Any>>

    /**
     * Sends only the token and the SMS code, with no id_no or password.
     */
    @GET("api/v5/wallets/validate_reset_sms_code")
    fun validWalletPwdCode(@Query("auth_token") token: String, @Query("sms_code") code: String): Call<ApiResponse<Any>>

    /**
     * id_no and sms_code are sent again in the body, so the caller must still hold the values used
     * with getWalletPwdCode and validWalletPwdCode at this step.
     */
    @FormUrlEncoded
    @POST("api/v5/wallets/reset_password")
    fun resetWalletPwd(@Field("auth_token") token: String, @Field("id_no") id: String, @Field("sms_code") code: String, @Field("password") password: String): Call<ApiResponse<Any>>

    /**
     * Old and new passwords go in separate fields here, unlike postChangePwd's single passwords
     * field.
     */
    @FormUrlEncoded
    @POST("api/v5/wallets/update_password")
    fun changeWalletPwd(@Field("auth_token") token: String, @Field("old_password") opassword: String, @Field("new_password") npassword: String):
            Call<ApiResponse<Any>>

    /**
     * Same path as both getInvoice overloads. default=Y is added by the Kotlin default unless the
     * caller overrides it.
     */
    @GET("api/v4/invoices")
    fun getDefaultInvoice(@Query("auth_token") token: String, @Query("default") defaultFlag: String = "Y"): Call<ApiResponse<Array<Invoice>>>

    /**
     * Plain form with only the token; Kotlin picks this overload when just one argument is given.
     */
    @GET("api/v4/invoices")
    fun getInvoice(@Query("auth_token") token: String): Call<ApiResponse<Array<Invoice>>>

    /**
     * keywords is required and sent as a query string next to the token.
     */
    @GET("api/v4/invoices/search")
    fun getSearchInvoice(@Query("auth_token") token: String, @Query("keywords") keywords :String): Call<ApiResponse<Array<Invoice>>>

    /**
     * This overload is chosen by its extra Int argument, which adds a type key to the same query.
     */
    @GET("api/v4/invoices")
    fun getInvoice(@Query("auth_token") token: String,@Query("type") type :Int): Call<ApiResponse<Array<Invoice>>>

    /**
     * The three postAddInvoice overloads all post to one path, and Kotlin picks one by argument
     * list. Three arguments select the head-and-type form, four with a tax code select the form
     * after it, and eight select this full form.
     */
    @FormUrlEncoded
    @POST("api/v4/invoices")
    fun postAddInvoice(@Field("auth_token") token: String, @Field("invoice_head") head: String, @Field("type") type: Int,
                       @Field("tax_code") tax: String,@Field("bank_name") bankName: String,@Field("bank_acc") bankCode: String, @Field("address") address: String, @Field("mobile") phone: String): Call<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("api/v4/invoices")
    fun postAddInvoice(@Field("auth_token") token: String, @Field("invoice_head") head: String, @Field("type") type: Int): Call<ApiResponse<Any>>

    /**
     * tax_code comes before type here, so positional callers must match this order, not the order
     * of the full overload.
     */
    @FormUrlEncoded
    @POST("api/v4/invoices")
    fun postAddInvoice(@Field("auth_token") token: String, @Field("invoice_head") head: String,
                       @Field("tax_code") tax: String,@Field("type") type: Int): Call<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("api/v4/invoices/{code}/update_info")
    fun postUpdateInvoice(@Path("code") code: String?,
                          @Field("auth_token") token: String,
                          @Field("invoice_head") head: String,
                          @Field("type") type: Int): Call<ApiResponse<Any>>

    /**
     * Same fields as the full postAddInvoice, with the invoice code moved into the URL path.
     */
    @FormUrlEncoded
    @POST("api/v4/invoices/{code}/update_info")
    fun postUpdateInvoice(@Path("code") code: String?, @Field("auth_token") token: String, @Field("invoice_head") head: String, @Field("type") type: Int,
                           @Field("tax_code") tax: String,@Field("bank_name") bankName: String,@Field("bank_acc") bankCode: String, @Field("address") address: String, @Field("mobile") phone: String): Call<ApiResponse<Any>>

    /**
     * As in the matching add overload, type follows tax_code, unlike the first update overload.
     */
    @FormUrlEncoded
    @POST("api/v4/invoices/{code}/update_info")
    fun postUpdateInvoice(@Path("code") code: String?, @Field("auth_token") token: String, @Field("invoice_head") head: String,
                           @Field("tax_code") tax: String,@Field("type") type: Int): Call<ApiResponse<Any>>


    /**
     * code is non-null here, so the path segment is always filled.
     */
    @FormUrlEncoded
    @POST("api/v4/invoices/{code}/delete_info")
    fun postDelInvoice(@Path("code") code: String, @Field("auth_token") token: String): Call<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("api/v4/wallets/invoice")
    fun postGetInvoice(@FieldMap keys: Map<String, String>): Call<ApiResponse<Any>>

    /**
     * Sends only the token and parses the payload as LoginData.
     */
    @GET("api/v4/users/tags")
    fun getUserTag(@Query("auth_token") token: String): Call<ApiResponse<LoginData>>

    /**
     * All four query values are required, with the page rendered as decimal text.
     */
    @GET("api/v4/wallets/logs")
    fun getUserTransRecord(@Query("auth_token") token: String, @Query("client_info") info: String,
                           @Query("type") type: String,
                           @Query("page") page: Int): Call<ApiResponse<Array<TradeItem>>>

    /**
     * Reads a single Delivery object; postAddDelivery below writes through a caller-built field
     * map.
     */
    @GET("api/v3/wallets/query_express_msg")
    fun getDelivery(@Query("auth_token") token: String): Call<ApiResponse<Delivery>>

    @FormUrlEncoded
    @POST("api/v3/wallets/new_express_msg")
    fun postAddDelivery(@FieldMap keys: Map<String, String>): Call<ApiResponse<Any>>

    /**
     * price is an Int sent as decimal text, and the payload is parsed as a plain String.
     */
    @FormUrlEncoded
    @POST("api/v2/alipay/wallet_recharge_sign")
    fun postAddBalance(@Field("auth_token") token: String, @Field("client_info") info: String,
                       @Field("price") price :Int): Call<ApiResponse<String>>

    /**
     * The payload is an array, so any number of cards, including none, can come back.
     */
    @GET("api/v3/unipay/query_card_info")
    fun getUnionInfo(@Query("auth_token") token: String): Call<ApiResponse<Array<UnionCardInfo>>>

    /**
     * The card to remove is identified by the union_pay_pkg string, and the payload is a String
     * like postAddBalance.
     */
    @FormUrlEncoded
    @POST("api/v3/unipay/delete")
    fun postUnBind(@Field("auth_token") token: String, @Field("union_pay_pkg") pkg: String): Call<ApiResponse<String>>

    /**
     * Despite the get prefix, this is a form POST that carries the password in the body.
     */
    @FormUrlEncoded
    @POST("api/v2/change_phone/verify_user")
    fun getUserVerify(@Field("auth_token") token: String, @Field("password") password: String): Call<ApiResponse<Any>>

    /**
     * phone defaults to an empty string, so a call with only token and code_type still includes
     * phone with no value.
     */
    @GET("api/v2/change_phone/get_code")
    fun getChangeCode(@Query("auth_token") token: String, @Query("code_type") type: String, @Query("phone") phone: String = ""): Call<ApiResponse<Any>>

    /**
     * Sends the code as a query parameter on a GET, next to the token.
     */
    @GET("api/v2/change_phone/verify_old_phone")
    fun verifyChangeCode(@Query("auth_token") token: String, @Query("code") code: String): Call<ApiResponse<Any>>

    /**
     * The new phone and its code go in the form body with the token.
     */
    @FormUrlEncoded
    @POST("api/v2/change_phone/new_phone")
    fun changePhone(@Field("auth_token") token: String, @Field("code") code: String, @Field("phone") phone: String): Call<ApiResponse<Any>>

    /**
     * The payload type is the AccessToken type nested in ApiResponse.
     */
    @GET("api/v3/users/auth_code")
    fun getAccessToken(@Query("auth_token") token: String): Call<ApiResponse<ApiResponse.AccessToken>>

    /**
     * Parses MessageListData; the list call below parses the nested Message2 type.
     */
    @GET("api/v5/messages")
    fun getMessageStatus(@Query("auth_token") token: String): Call<ApiResponse<MessageListData>>

    /**
     * type and page select which messages come back; page is an Int.
     */
    @GET("api/v5/messages/list")
    fun getMessageListByType(@Query("auth_token") token: String,
                             @Query("type") type: String,
                             @Query("page") page: Int): Call<ApiResponse<Array<MessageListData.Message2>>>

    /**
     * message_id is an Int and type a String, both in the form body.
     */
    @FormUrlEncoded
    @POST("api/v5/messages/delete")
    fun deleteMessagee(@Field("auth_token") token: String, @Field("message_id") id: Int, @Field("type") type: String): Call<ApiResponse<Any>>

    /**
     * Uses a leading-slash path, so it resolves from the host root; the payload is the nested
     * GiftCardPay type.
     */
    @FormUrlEncoded
    @POST("/api/v4/giftcards/sign")
    fun giftcardPay(@Field("auth_token") token: String, @Field("order_no") order_no: String,
                    @Field("price") price: Int):Call<ApiResponse<ApiResponse.GiftCardPay>>

    /**
     * Paged, parsed into the nested CardPage type.
     */
    @GET("/api/v4/giftcards/use_list")
    fun getUserList(@Query("auth_token") token: String,  @Query("page") page: Int):Call<ApiResponse<ApiResponse.CardPage>>

    /**
     * order_no travels as a query parameter, and the payload is the nested CardListData type.
     */
    @GET("/api/v4/giftcards/decode")
    fun getDecode(@Query("auth_token") token: String, @Query("order_no") order_no: String):Call<ApiResponse<ApiResponse.CardListData>>

    /**
     * Card number and pass go in the form body; the payload is parsed as BalanceInfo.
     */
    @FormUrlEncoded
    @POST("/api/v4/giftcards/recharge")
    fun recharge(@Field("auth_token") token: String, @Field("card_no") card_no: String,
                 @Field("pass") pass: String):Call<ApiResponse<BalanceInfo>>

    /**
     * value, amount and invoice_amt are Ints sent as decimal text. Every invoice field is a
     * required String, so the caller must supply a value for each.
     */
    @FormUrlEncoded
    @POST("/api/v4/giftcards/buy")
    fun buyGiftCard(@Field("auth_token") token: String,
                          @Field("value") value: Int,
                          @Field("amount") amount: Int,
                          @Field("invoice_type") invoice_type: String,
                          @Field("title") title: String,
                          @Field("tax_code") tax_code: String,
                          @Field("invoice_name") invoice_name: String,
                          @Field("invoice_tel") invoice_tel: String,
                          @Field("invoice_address") invoice_address: String,
                          @Field("invoice_amt") invoice_amt: Int):Call<ApiResponse<ApiResponse.BuyGiftCardResult>>

    /**
     * Carries the same invoice fields as buyGiftCard without value and amount, and ties them to an
     * existing order_no.
     */
    @FormUrlEncoded
    @POST("/api/v4/giftcards/invoice")
    fun supplementInvoice(@Field("auth_token") token: String, @Field("order_no") order_no: String,
                          @Field("invoice_type") invoice_type: String, @Field("title") title: String, @Field("tax_code") tax_code: String,
                          @Field("invoice_name") invoice_name: String, @Field("invoice_tel") invoice_tel: String,
                          @Field("invoice_address") invoice_address: String,
                          @Field("invoice_amt") invoice_amt: Int):Call<ApiResponse<Any>>

    /**
     * type is an Int; verifyCode below sends the same type together with the code.
     */
    @FormUrlEncoded
    @POST("/api/v4/giftcards/sms_code")
    fun sendCode(@Field("auth_token") token: String, @Field("type") type: Int):Call<ApiResponse<Any>>

    /**
     * The code and type go in the form body with the token.
     */
    @FormUrlEncoded
    @POST("/api/v4/giftcards/verify_sms_code")
    fun verifyCode(@Field("auth_token") token: String, @Field("type") type: Int, @Field("code") code: String):Call<ApiResponse<Any>>

    /**
     * type and page are both required; page is rendered as decimal text.
     */
    @GET("/api/v5/tuniu_orders")
    fun getTuniuOrder(@Query("auth_token") token: String,
                          @Query("type") type: String,
                          @Query("page") page: Int): Call<ApiResponse<Array<TuniuOrder>>>

    /**
     * id fills the {id} path segment, while type is still sent as a query parameter.
     */
    @GET("/api/v5/tuniu_orders/{id}")
    fun getTuniuOrderDetail(@Path("id") id :String, @Query("auth_token") token: String, @Query("type") type: String):Call<ApiResponse<TuniuOrder2>>

    /**
     * The payload is an array of the nested ThirdParty type.
     */
    @GET("/api/v5/third_parties")
    fun getThirdParties(@Query("auth_token") token: String):Call<ApiResponse<Array<ApiResponse.ThirdParty>>>

    /**
     * The form key is "token", not the "auth_token" used by the other calls.
     */
    @FormUrlEncoded
    @POST("/api/v5/alipay/login_sign")
    fun postAlipaySign(@Field("token") token: String): Call<ApiResponse<String>>

    /**
     * GET and POST share this path and are told apart only by the HTTP method.
     */
    @GET("/api/v5/send_ticket")
    fun getSendTicket(@Query("auth_token") token: String): Call<ApiResponse<ApiResponse.SendTicket>>

    @FormUrlEncoded
    @POST("/api/v5/send_ticket")
    fun postSendTicket(@Field("auth_token") token: String): Call<ApiResponse<Any>>

    //景区

    @GET("/api/v5/tuniu_orders/scenic_orders")
    fun getScenicOrders(@Query("auth_token") token: String,
                        @Query("page") page: Int): Call<ApiResponse<Array<ScenicOrder>>>

    /**
     * The order is chosen by an order_code query parameter, not a path segment.
     */
    @GET("/api/v5/tuniu_orders/scenic_order_detail")
    fun getScenicOrderDetail(@Query("auth_token") token: String,
                             @Query("order_code") orderCode: String): Call<ApiResponse<ScenicOrder2>>

    // 机场旅拍
    @GET("api/v5/tuniu_orders/airport_tp_orders")
    fun getAirportTpOrders(@Query("auth_token") token: String, @Query("page") page: Int)
            : Call<ApiResponse<Array<AirportTpOrder>>>

    /**
     * This path starts with "/", unlike the list call above, so the two resolve differently if the
     * base URL has a path. The payload is parsed as CarOrder.
     */
    @GET("/api/v5/tuniu_orders/airport_tp_order_detail")
    fun getAirportTpOrderDetail(@Query("auth_token") token: String,
                                @Query("order_code") orderCode: String):Call<ApiResponse<CarOrder>>

    /**
     * Sends only an Int level and no token.
     */
    @GET("/api/v5/users/popup")
    fun getPopup(@Query("level") level: Int):Call<ApiResponse<ApiResponse.Popup>>


    /**
     * The whole feedback body comes from the caller's map.
     */
    @POST("api/v4/feedbacks")
    @FormUrlEncoded
    fun postFeedback(@FieldMap keys: Map<String, String>): Call<ApiResponse<Any>>

    /**
     * Takes no parameters and parses the payload as HomeData.
     */
    @GET("/api/v6/users/right_rec")
    fun getRightRecs():Call<ApiResponse<HomeData>>

    /**
     * The payload stays a raw JsonObject, so callers read its fields by name.
     */
    @GET("api/v6/users/check_in_stat")
    fun checkInStatus(@Query("auth_token") token: String):Call<ApiResponse<JsonObject>>

    /**
     * Each map entry becomes a query parameter, in the map's iteration order.
     */
    @GET("api/v6/users/will_exp_score")
    fun queryWillExpScore(@QueryMap args: HashMap<String, String>): Call<ApiResponse<JsonObject>>

    /**
     * Map-driven query like queryWillExpScore, but parsed into MemberConfig.
     */
    @GET("api/v6/member_rights_configs")
    fun queryMemberRighgtsConfigs(@QueryMap args: HashMap<String, String>): Call<ApiResponse<MemberConfig>>

    /**
     * The response is parsed as a bare JsonObject with no ApiResponse wrapper, so callers read any
     * status fields from the raw object.
     */
    @FormUrlEncoded
    @POST("/api/v5/user/complete_user_info")
    fun updateUserInfo(@Field("name") name :String, @Field("ctf_no") ctf_no :String, @Field("auth_token") auth_token :String):Call<JsonObject>

    /**
     * Sends ctf_no as updateUserInfo does, but without the name.
     */
    @FormUrlEncoded
    @POST("/api/v5/users/update_ctf_no")
    fun postUpdateUserCode(@Field("auth_token") token: String, @Field("ctf_no") code: String): Call<ApiResponse<Any>>

    /**
     * Sends only the token, and the payload type is Any.
     */
    @FormUrlEncoded
    @POST("api/v6/users/launch")
    fun launch(@Field("auth_token") token :String):Call<ApiResponse<Any>>

    /**
     * The payload is the nested NameChangeResult type.
     */
    @FormUrlEncoded
    @POST("api/v6/users/change_name")
    fun changeName(@Field("auth_token") token :String, @Field("name") name :String):Call<ApiResponse<ApiResponse.NameChangeResult>>

    // Callers' shorter forms of declared endpoints (same paths as the declarations above).
    @GET("api/v3/contacts")
    fun getContact(@Query("auth_token") token: String): Call<ApiResponse<Array<Contact>>>

    /**
     * Same path as postNewContact, but only name and mobile are sent as fixed fields.
     */
    @FormUrlEncoded
    @POST("api/v3/contacts/new")
    fun postAddContact(@Field("auth_token") token: String, @Field("name") name: String, @Field("mobile") phone: String): Call<ApiResponse<Any>>

    /**
     * Same path and name as the map-based getCodeLogin. Kotlin picks this overload when four
     * Strings are passed, and it parses UserInfo2 instead of UserInfo.
     */
    @FormUrlEncoded
    @POST("api/v3/user/sms_login")
    fun getCodeLogin(@Field("phone") phone: String, @Field("img_code") imgCode: String, @Field("code") code: String,
                     @Field("os_info") osInfo: String): Call<ApiResponse<UserInfo2>>

    // UserCouponActivity's coupon tab calls it with two arguments (room coupons, ticket type 2), its hour-coupon tab
    // adds a status (hour coupons, ticket type 6).
    @GET("api/v4/coupons")
    fun getHourCoupons(@Query("auth_token") token: String, @Query("type") type: String,
                       @Query("status") status: String? = null, @Query("ticket_type") ticketType: String = if (status == null) "2" else "6"): Call<ApiResponse<Array<Coupon2>>>

    // No declared twin: paths chosen here and served by the backend replacement.
    @GET("api/v2/user/check_phone")
    fun getPhoneCheck(@Query("phone") phone: String): Call<ApiResponse<Any>>

    @FormUrlEncoded
    @POST("api/v5/user/register")
    fun postRegister(@Field("name") name: String, @Field("phone") tel: String, @Field("code") code: String,
                     @Field("password") password: String, @Field("os_info") device: String,
                     @Field("channel") channel: String?): Call<ApiResponse<AuthData>>

    /**
     * All three query values are required, and items are parsed as Coupon rather than Coupon2.
     */
    @GET("api/v5/users/products")
    fun getProduct(@Query("auth_token") token: String, @Query("client_info") client: String, @Query("type") type: String): Call<ApiResponse<Array<Coupon>>>
}
