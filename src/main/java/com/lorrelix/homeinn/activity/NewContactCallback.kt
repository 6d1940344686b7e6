/*
 * Callback for saving the order's contact. Both methods are empty, so success, server errors and
 * network failures change nothing on screen.
 */
package com.lorrelix.homeinn.activity

import com.lorrelix.homeinn.model.ApiResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Answer of saving the order's contact as a frequent contact while the order is submitted. The
 * order goes on either way, so the answer is not shown.
 */
class NewContactCallback : Callback<ApiResponse<Any>> {
    override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
    }

    override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
    }
}
