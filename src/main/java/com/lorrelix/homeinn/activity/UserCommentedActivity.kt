/*
 * Shows the signed-in user's hotel comments in a list, and tapping a comment opens
 * HotelRoomActivity for that hotel. onCreate builds the API service, dialogs, adapter and list,
 * with pull-to-refresh, load-more and swipe turned off. Each onResume calls loadData unless a
 * request is still pending. loadData hides the list, shows the loading status and sends the
 * request with the user's token. commentCallback clears the shared isRequest flag and picks the
 * empty, failed, error or content state.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.Statistics
import com.lorrelix.homeinn.adapter.CommentAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.activity.BaseActivity
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog as LoadingDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog as ToastHelper
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.HotelComment
import com.lorrelix.homeinn.util.PreferenceManager
import kotlinx.android.synthetic.main.activity_user_comment.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserCommentedActivity : BaseActivity() {

    private lateinit var userApi: UserAPIService
    private lateinit var progressDialog: LoadingDialog
    private lateinit var toast: ToastHelper
    private lateinit var adapter: CommentAdapter
    /**
     * Set just before the request is sent and cleared in both callback methods, so only one fetch
     * is in flight at a time.
     */
    private var isRequest = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_comment)

        userApi = ApiFactory.create(UserAPIService::class.java)

        progressDialog = LoadingDialog(this)
        toast = ToastHelper(this)
        // The click handler gets the tapped HotelComment, logs the event, then passes its
        // hotel_code and hotel_name as extras.
        adapter = CommentAdapter(this) {
            val intent = Intent(this, HotelRoomActivity::class.java)
            Statistics.logEvent("user_reviews_record_list")
            intent.putExtra("hotel_code", it.hotel_code)
            intent.putExtra("hotel_name", it.hotel_name)
            startActivity(intent)
        }
        comment_list?.layoutManager = LinearLayoutManager(this)
        comment_list?.setPullLoadMoreEnable(false)
        comment_list?.setPullRefreshEnable(false)
        comment_list?.setSwipeEnable(false)
        comment_list?.adapter = adapter
    }

    override fun onResume() {
        MobclickAgent.onResume(this)
        super.onResume()
        // This runs on every return to the foreground, so the list is fetched again each time
        // unless the previous request has not finished.
        if (!isRequest) {
            loadData()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
        progressDialog.dismiss()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun loadData() {
        comment_list.visibility = View.GONE
        showStatus(statusLoading())
        // The loading status is shown before this guard, so a call made while a request is pending
        // only shows loading again.
        if (!isRequest) {
            isRequest = true
            val token = PreferenceManager.getUserToken()
            // The same 2 is passed to adapter.setData when the data arrives.
            userApi.getUserComment(token, 2)
                    .enqueue(commentCallback)
        }
    }

    /**
     * Retrofit on Android calls back on the main thread, so both methods can change views
     * directly.
     */
    private val commentCallback = object : Callback<ApiResponse<Array<HotelComment>>> {
        override fun onFailure(call: Call<ApiResponse<Array<HotelComment>>>?, t: Throwable?) {
            isRequest = false
            comment_list.visibility = View.GONE
            showStatus(statusError())
        }

        override fun onResponse(call: Call<ApiResponse<Array<HotelComment>>>?, response: Response<ApiResponse<Array<HotelComment>>>?) {
            isRequest = false
            comment_list.visibility = View.GONE
            // Content is shown first and may be replaced straight away by the empty or failed
            // status below.
            showStatus(statusContent())
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    // Both a null array and an empty array count as no data.
                    if (response.body()?.data == null || response.body()?.data!!.size == 0) {
                        showStatus(statusEmpty(), R.drawable.no_data_icon, getString(R.string.label_no_commented_data) )
                    } else {
                        comment_list.visibility = View.VISIBLE
                        adapter.setData(response.body()?.data,2)
                    }


                } else {
                    // A non-zero result_code shows the server's result text as the failure
                    // message.
                    showStatus(statusFailed(), R.drawable.no_data_icon, response.body()?.result, 0)
                }
            } else {
                // A null or non-2xx response gets the same error status as a network failure.
                showStatus(statusError())
            }
        }
    }
}
