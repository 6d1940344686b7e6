/*
 * Retrofit callback for ApiResponse<Any> requests that ignores both responses and failures, so a
 * call enqueued with it fires without its outcome being read.
 */
package com.lorrelix.homeinn.activity

import com.lorrelix.homeinn.model.ApiResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LaunchCallback : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>,
                                response: Response<ApiResponse<Any>>) {
            // Do nothing.
        }

        override fun onFailure(call: Call<ApiResponse<Any>>,
                               t: Throwable) {
            // Do nothing.
        }
    }
