/*
 * Callback that refreshes the stored member record after RoomCardActivity asks for user info;
 * nothing on screen is redrawn here.
 */
package com.lorrelix.homeinn.activity

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * User-info answer for RoomCardActivity: the fresh member info (ID number included) is merged into
 * the stored user, which the page reads on resume; failures show a message.
 */
class RoomCallback(private val activity: RoomCardActivity) : Callback<ApiResponse<UserInfo>> {
    override fun onResponse(call: Call<ApiResponse<UserInfo>>, response: Response<ApiResponse<UserInfo>>) {
        activity.progressDialog.dismiss()
        val body = response.body()
        val user = body?.data
        // A failed HTTP status, a non-zero result_code or missing data each stop here, before the
        // store is touched.
        if (!response.isSuccessful || body?.result_code != 0 || user == null) {
            activity.toast.show(body?.result ?: activity.getString(R.string.label_api_no_response))
            return
        }
        val dataManager = DataManager(activity)
        // The fresh info is combined with the stored user through Utils.mergeUserInfo with mode 0
        // and saved back, using a new DataManager rather than one held by the activity.
        dataManager.saveUserInfo(Utils.mergeUserInfo(dataManager.getUserInfo(), user, 0))
    }

    override fun onFailure(call: Call<ApiResponse<UserInfo>>, t: Throwable) {
        activity.progressDialog.dismiss()
        activity.toast.show(R.string.label_api_no_response)
    }
}
