package com.lorrelix.homeinn.api

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.data.Store
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit services of the app's backend. The base URL is the string resource
 * `api_base_url` (host root, ending in "/"), read through the application context that the
 * DataManager/PreferenceManager passed in (or any made earlier) registered with [Store].
 * The token travels as a request parameter, so no interceptor is added.
 */
object ApiFactory {
    private var retrofit: Retrofit? = null

    @JvmStatic fun baseUrl(): String = Store.context().getString(R.string.api_base_url)
    @JvmStatic fun getBaseUrl(): String = baseUrl()
    @JvmStatic fun apiBaseUrl(): String = baseUrl()
    @JvmStatic fun staticBaseUrl(): String = baseUrl()
    @JvmStatic val BASE_URL: String get() = baseUrl()
    @JvmStatic val instance: ApiFactory get() = this

    @Synchronized
    private fun retrofit(): Retrofit {
        val url = baseUrl()
        retrofit?.let { if (it.baseUrl().toString() == url) return it }
        return Retrofit.Builder()
                .baseUrl(url)
                .client(OkHttpClient.Builder().build())
                // Answers come back on the main thread, as Retrofit does by itself on a device.
                .callbackExecutor { android.os.Handler(android.os.Looper.getMainLooper()).post(it) }
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .also { retrofit = it }
    }

    /**
     * The service [type]. [owner] (a DataManager or PreferenceManager) is the caller's data holder;
     * making it has already registered the context. The [flag] that some callers pass has no
     * effect on the service.
     */
    @JvmStatic @JvmOverloads
    fun <T> create(type: Class<T>, owner: Any? = null, flag: Boolean = false): T = retrofit().create(type)

    @JvmStatic @JvmOverloads
    fun <T> createService(type: Class<T>, owner: Any? = null, flag: Boolean = false): T = create(type)
    @JvmStatic @JvmOverloads
    fun <T> createApiService(type: Class<T>, owner: Any? = null, flag: Boolean = false): T = create(type)
    @JvmStatic @JvmOverloads
    fun <T> getApiService(type: Class<T>, owner: Any? = null, flag: Boolean = false): T = create(type)
    @JvmStatic @JvmOverloads
    fun <T> getUserAPIService(type: Class<T>, owner: Any? = null, flag: Boolean = false): T = create(type)

    @JvmStatic fun getUserApi(): UserAPIService = create(UserAPIService::class.java)
    @JvmStatic fun getUserApiService(): UserAPIService = getUserApi()
    @JvmStatic fun getUserService(): UserAPIService = getUserApi()
    @JvmStatic fun createUserApi(): UserAPIService = getUserApi()
    @JvmStatic fun userApi(): UserAPIService = getUserApi()
    @JvmStatic fun userService(): UserAPIService = getUserApi()
    @JvmStatic fun getHotelApi(): HotelAPIService = create(HotelAPIService::class.java)
    @JvmStatic fun getOrderApi(): OrderAPIService = create(OrderAPIService::class.java)
    @JvmStatic fun orderApi(): OrderAPIService = getOrderApi()
    @JvmStatic fun initService(): InitAPIService = create(InitAPIService::class.java)
    @JvmStatic fun travelApi(): TravelAPIService = create(TravelAPIService::class.java)
    @JvmStatic fun travelService(): TravelAPIService = travelApi()
    @JvmStatic fun getService(): TravelAPIService = travelApi()

    /** The factory under the spelling `ApiFactory.ServiceFactory` / `api.ServiceFactory`. */
    object ServiceFactory {
        @JvmStatic fun baseUrl(): String = ApiFactory.baseUrl()
        @JvmStatic fun getEndPoint(): String = ApiFactory.baseUrl()
        @JvmStatic @JvmOverloads
        fun <T> create(type: Class<T>, owner: Any? = null, flag: Boolean = false): T = ApiFactory.create(type)
        @JvmStatic @JvmOverloads
        fun <T> createService(type: Class<T>, owner: Any? = null, flag: Boolean = false): T = ApiFactory.create(type)
    }

    /** The services under the spelling `ApiServiceProvider.ApiServiceHolder`. */
    object ApiServiceHolder {
        @JvmStatic fun getUserApi(): UserAPIService = ApiFactory.getUserApi()
        @JvmStatic fun travelApi(): TravelAPIService = ApiFactory.travelApi()
        @JvmStatic fun travelService(): TravelAPIService = ApiFactory.travelApi()
    }
}
