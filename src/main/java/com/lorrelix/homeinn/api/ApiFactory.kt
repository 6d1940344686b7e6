/*
 * Keeps one Retrofit instance and builds services from it. The instance is reused while the base
 * URL resource reads the same, and rebuilt when it differs.
 */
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

    /**
     * Read on every call, so a change in the resource reaches the next service made.
     */
    @JvmStatic fun baseUrl(): String = Store.context().getString(R.string.api_base_url)

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    @Synchronized
    private fun retrofit(): Retrofit {
        val url = baseUrl()
        retrofit?.let { if (it.baseUrl().toString() == url) return it }
        // Retrofit requires a base URL ending in "/". Each rebuild also makes a new OkHttp client.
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
}
