/*
 * Shows a list of feedback types: the list cached in PreferenceManager goes into an XRecyclerView,
 * with pull-to-refresh and load-more turned off, while the activity is created. A request through
 * UserAPIService then fetches the list from the server. FeedbackCallback writes a successful,
 * non-empty reply back into PreferenceManager. The adapter is filled only once, from the cached
 * list read in onCreate.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.an.xrecyclerview.view.XRecyclerView
import com.google.gson.Gson
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.FeedbackTypeAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.data.PreferenceManager
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Feedback
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FeedbackTypeActivity : BaseActivity() {

    private lateinit var userApi: UserAPIService
    private lateinit var gson: Gson
    private lateinit var typeAdapter: FeedbackTypeAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback_type)
        userApi = ApiFactory.create(UserAPIService::class.java, DataManager(this))
        gson = Gson()
        // The cached list is read before the network request is made, so the screen shows whatever
        // is stored at this moment.
        var list = PreferenceManager(this).getFeedbacks()
        typeAdapter = FeedbackTypeAdapter(this)
        findViewById<XRecyclerView>(R.id.type_list) .apply {
            layoutManager = LinearLayoutManager(this@FeedbackTypeActivity)
            adapter = typeAdapter
        }
        typeAdapter.setData(list)
        findViewById<XRecyclerView>(R.id.type_list).setPullRefreshEnable(false)
        findViewById<XRecyclerView>(R.id.type_list).setPullLoadMoreEnable(false)
        loadData()
    }

    override fun loadData() {
        super.loadData()
        // The request runs asynchronously, and its reply arrives on feedbackCallback.
        userApi.getFeedback().enqueue(feedbackCallback)
    }

    inner class FeedbackCallback : Callback<ApiResponse<Array<Feedback>>>{
        override fun onResponse(call: Call<ApiResponse<Array<Feedback>>>?, response: Response<ApiResponse<Array<Feedback>>>?) {
            if (response != null && response.isSuccessful) {
                // The list is saved only when the HTTP call succeeded, the body's result_code is 0
                // and data holds at least one element. A null body fails the result_code check,
                // and an empty array leaves the stored list untouched.
                if(response.body()?.result_code == 0) {
                    var data = response.body()?.data
                    if (data != null && data.isNotEmpty()) {
                        PreferenceManager(this@FeedbackTypeActivity).saveFeedbacks(data)
                    }
                }
            }
        }

        /**
         * Failures are ignored, so the stored list stays as it was.
         */
        override fun onFailure(call: Call<ApiResponse<Array<Feedback>>>?, t: Throwable?) {
        }
    }

    /**
     * Property initializers run when the activity is constructed, before onCreate. This field is
     * therefore set by the time loadData enqueues it, even though it is declared last.
     */
    private val feedbackCallback = FeedbackCallback()
}
