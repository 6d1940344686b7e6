/*
 * Fetches a list of events from the event API and shows it in a recycler view, with pull refresh
 * and load-more turned off. onCreate builds the API service and toast dialog, inflates the layout,
 * then sets up the adapter and calls loadData. loadData hides the list, shows a progress status
 * and enqueues a request that EventListCallback answers. The callback picks a status (done, no
 * data, server error or network error) and either fills the adapter or clears it with null.
 * Tapping an event logs it and opens either a web view or the detail screen.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.DisplayMetrics
import android.view.View
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.EventListAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.EventAPIService
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.EventDetail
import kotlinx.android.synthetic.main.activity_act_list.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ActListActivity : BaseActivity() {
    private lateinit var adapter:EventListAdapter
    private lateinit var eventApi:EventAPIService
    /**
     * One callback instance serves every request that loadData sends.
     */
    private val eventListCallback = EventListCallback()
    private lateinit var toastDialog:HomeInnToastDialog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // eventApi must be set before loadFestivalProgress runs, because that calls loadData,
        // which uses it.
        eventApi = ApiFactory.create(EventAPIService::class.java)
        toastDialog = HomeInnToastDialog(this)
        setContentView(R.layout.activity_act_list)
        loadFestivalProgress()

    }

    private fun loadFestivalProgress() {
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        // When jump is true the click opens the web view with android_url, and adds need_token
        // only when redirect_type is "oauth2"; otherwise it opens the detail screen with the event
        // code.
        adapter = EventListAdapter(this, dm,{
            Analytics.logEvent("main_hot_more_list",mapOf("event_id" to it.code,
                    "event_name" to it.title!!))
            if(it.jump){
                val intent = Intent(this@ActListActivity,
                        WebViewActivity::class.java)
                intent.putExtra("url_data", it.android_url)
                if(it.redirect_type!=null && it.redirect_type == "oauth2"){
                    intent.putExtra("need_token",true)
                }
                startActivity(intent)
            }else{
                startActivity(Intent(this, ActDetailActivity::class.java)
                        .putExtra("event_code", it.code))
            }
        })
        this.act_rv?.setAdapter(adapter)
        this.act_rv?.setLayoutManager(LinearLayoutManager(this))
        this.act_rv?.setPullLoadMoreEnable(false)
        this.act_rv?.setPullRefreshEnable(false)
        loadData()
    }

    /**
     * Each call sends a fresh request; the list stays hidden until a successful, non-empty
     * response arrives.
     */
    override fun loadData(){
        act_rv?.visibility = View.GONE
        // loading status while the event list is requested
        showStatus(STATUS_PROGRESS)
        eventApi.getEventList().enqueue(eventListCallback)

    }

    private inner class EventListCallback : Callback<ApiResponse<Array<EventDetail>>> {

        override fun onResponse(call: Call<ApiResponse<Array<EventDetail>>>?,
                                response: Response<ApiResponse<Array<EventDetail>>>?) {
            // The list is made INVISIBLE first, so every outcome except non-empty data leaves it
            // hidden, and the error branches below replace STATUS_DONE.
            act_rv?.visibility = View.INVISIBLE
            showStatus(STATUS_DONE)
            if (response != null && response.isSuccessful) {
                // Only result_code 0 counts as success; a null body or any other code goes to the
                // server-error branch, labelled with the body's result text or an empty string.
                if (response.body()!=null && response.body()!!.result_code == 0) {
                    // missing or empty data shows the no-data status
                    if (response.body()?.data?.isEmpty() != false) {
                        showStatus(STATUS_ERROR_NODATA, R.drawable.no_data_icon, label = response.body()?.result ?: "")
                        adapter.setData(null)
                    } else {
                        act_rv?.visibility = View.VISIBLE
                        adapter.setData(response.body()?.data ?: throw NullPointerException())
                    }

                } else {
                    showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, label = response.body()?.result ?: "")
                    adapter.setData(null)
                }

            } else {
                // A null response or a non-2xx HTTP status is shown as a network error.
                showStatus(STATUS_ERROR_NETWORK)
                adapter.setData(null)
            }
        }

        /**
         * onFailure handles transport failures and does the same cleanup as a network error.
         */
        override fun onFailure(call: Call<ApiResponse<Array<EventDetail>>>, t: Throwable) {
            act_rv?.visibility = View.INVISIBLE
            showStatus(STATUS_ERROR_NETWORK)
            adapter.setData(null)

        }
    }

}
