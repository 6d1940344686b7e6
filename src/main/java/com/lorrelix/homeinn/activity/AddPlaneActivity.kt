/*
 * Lets the user pick a departure city, an arrival city and a date, queries the travel API for
 * matching trips page by page, and posts the trip the adapter marks as selected as a new itinerary
 * entry. City picks come back through onActivityResult and the date through the date dialog's
 * dismiss listener. Both routes store into from, to and travelDate, then call loadData, which does
 * nothing until all three are set. trafficCallback replaces or extends the adapter's list
 * depending on pageIndex, which is reset to zero for each fresh query and stepped back when a page
 * fails or comes back empty. addCallback closes the screen after a successful post.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.os.Bundle
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.view.KeyEvent
import android.view.View
import com.an.xrecyclerview.view.XRecyclerView
import com.google.gson.JsonObject
import com.growingio.android.sdk.autoburry.VdsAgent
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.TrafficAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.TravelAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.SingleDateDialog
import com.lorrelix.homeinn.model.ApiResponse
import kotlinx.android.synthetic.main.activity_add_plane.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddPlaneActivity : BaseActivity() {

    @JvmField
    var _nbs_trace: NBSTraceUnit? = null

    private lateinit var travelApi: TravelAPIService
    private lateinit var adapter: TrafficAdapter
    private lateinit var dataManager: DataManager
    private var from = ""
    private var to = ""
    private var travelDate = ""
    /**
     * Zero-based page of the last trip request; 0 tells trafficCallback to replace the list rather
     * than append to it.
     */
    private var pageIndex = 0
    /**
     * Taken from the "city" field of the last response that held trips and sent with the posted
     * trip; stays empty until such a response arrives.
     */
    private var cityCode = ""

    private lateinit var dateDialog: SingleDateDialog
    private lateinit var toast: HomeInnToastDialog
    private lateinit var progress: HomeInnProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_plane)

        dataManager = DataManager(this)
        toast = HomeInnToastDialog(this)
        dateDialog = SingleDateDialog(this)
        progress = HomeInnProgressDialog(this)

        travelApi = ApiFactory.create(TravelAPIService::class.java, dataManager, true)
        // The adapter reports through this listener whether the add button should show, so the
        // button follows the adapter's selection rather than being set here.
        adapter = TrafficAdapter(this).setVisibilityListener { visible ->
            add_plane_btn?.let {
                val visibility = if (visible) View.VISIBLE else View.GONE
                it.visibility = visibility
                VdsAgent.onSetViewVisibility(it, visibility)
            }
        }

        dateDialog.setDateTitle(R.string.label_strategy_date_choice)
        dateDialog.setDoneButton(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                // Dismissing is enough, because the dismiss listener registered below reads the
                // chosen date and reloads.
                dateDialog.dismiss()
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        // Both pull gestures start off; trafficCallback turns load-more on only after a full page
        // arrives.
        plane_rv?.setPullLoadMoreEnable(false)
        plane_rv?.setPullRefreshEnable(false)
        plane_rv.layoutManager = LinearLayoutManager(this)
        plane_rv?.adapter = adapter
        plane_rv?.setPullRefreshListener(object : XRecyclerView.b {
            override fun a() {

            }

            // next page
            override fun b() {
                // The page number is raised before the request so the callback can tell a later
                // page from the first; on failure or an empty page the callback lowers it again,
                // so the next pull asks for the same page (page 2 fails, pageIndex drops back to
                // 1, and the next pull requests 2 again).
                pageIndex++
                travelApi.getTraffics(dataManager.getToken(), from, to, travelDate, "0", pageIndex).enqueue(trafficCallback)
            }
        })

        plane_start_city?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                Analytics.logEvent("travl_add_plane_start")
                // Request code 113 marks the departure pick, and onActivityResult stores its code
                // into from.
                startActivityForResult(Intent(this@AddPlaneActivity, TrafficCityActivity::class.java).putExtra("kind", "1"), 113)
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        plane_end_city?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                Analytics.logEvent("travl_add_plane_arrive")
                // Request code 114 marks the arrival pick, and onActivityResult stores its code
                // into to.
                startActivityForResult(Intent(this@AddPlaneActivity, TrafficCityActivity::class.java).putExtra("kind", "1"), 114)
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        plane_date_layout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                Analytics.logEvent("travl_add_plane_date")
                dateDialog.show()
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        add_plane_btn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                // With no selected trip the click sends nothing and shows nothing.
                val item = adapter.selectedTraffic
                if (item != null) {
                    // Renames the trip's JSON fields to the keys the post uses, e.g. arrive_time
                    // becomes end_time and run_time becomes duration.
                    val data = HashMap<String, String>()
                    data.put("title", item.get("code").asString)
                    data.put("start_time", item.get("start_time").asString)
                    data.put("end_time", item.get("arrive_time").asString)
                    data.put("departure_station", item.get("start_station").asString)
                    data.put("destination_station", item.get("end_station").asString)
                    data.put("duration", item.get("run_time").asString)
                    data.put("city_code", cityCode)

                    // addCallback dismisses this dialog on both success and failure.
                    progress.show()
                    travelApi.postTraffic(dataManager.getToken(), 3, travelDate, data).enqueue(addCallback)
                }
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        // A new date sets travelDate before loadData runs, so the completeness check there sees
        // it.
        dateDialog.setOnDismissListener {
            travelDate = dateDialog.getDate()
            plane_date.text = travelDate
            loadData()
        }

        NBSAppInstrumentation.activityCreateEndIns()
    }

    override fun loadData() {
        // only query once both cities and the date are chosen
        if (from.isNullOrEmpty() || to.isNullOrEmpty() || travelDate.isNullOrEmpty())
            return

        // pageIndex is reset so the response replaces the current list instead of adding to it.
        showStatus(STATUS_PROGRESS)
        pageIndex = 0

        // The button stays hidden during a new query until the adapter's visibility listener shows
        // it again.
        add_plane_btn?.let {
            it.visibility = View.GONE
            VdsAgent.onSetViewVisibility(it, View.GONE)
        }

        travelApi.getTraffics(dataManager.getToken(), from, to, travelDate, "1", pageIndex).enqueue(trafficCallback)
    }

    private var trafficCallback = object : Callback<ApiResponse<JsonObject>> {
        override fun onFailure(call: Call<ApiResponse<JsonObject>>?, t: Throwable?) {
            showStatus(STATUS_ERROR_NETWORK)
            // The rollback is clamped at zero, so a failed first page leaves pageIndex at 0.
            pageIndex--
            if (pageIndex < 0)
                pageIndex = 0
        }

        override fun onResponse(call: Call<ApiResponse<JsonObject>>?, response: Response<ApiResponse<JsonObject>>?) {
            showStatus(STATUS_DONE)

            // The trip count is read before the result check, so load-more follows it even on an
            // error response; the error branch below switches it off again for later pages.
            val size = response?.body()?.data?.get("trips")?.asJsonArray?.size() ?: 0
            // Load-more is enabled only for pages of at least 10 trips, so a page of 7 ends
            // paging.
            plane_rv?.setPullLoadMoreEnable(size >= 10)
            if (response != null && response.isSuccessful && response.body()?.result_code == 0) {
                if (response.body()?.data?.has("trips") == true
                        && response.body()?.data?.get("trips")?.isJsonArray == true
                        && (response.body()?.data?.get("trips")?.asJsonArray?.size() ?: 0) > 0) {
                    cityCode = response.body()?.data?.get("city")?.asString ?: ""
                    // Page 0 replaces the adapter's list, and any later page is appended to it.
                    if (pageIndex == 0) {
                        adapter.setData(response.body()?.data?.get("trips")?.asJsonArray)
                    } else {
                        adapter.addData(response.body()?.data?.get("trips")?.asJsonArray)
                    }
                    return
                }

                // successful request without any trips
                if (pageIndex == 0)
                    // An empty first page shows the no-data status, while an empty later page only
                    // rolls the page number back.
                    showStatus(STATUS_ERROR_NODATA, R.drawable.no_data_icon, "未查询到列车")
                pageIndex--
                if (pageIndex < 0)
                    pageIndex = 0
                return
            }

            // A request the server rejects shows its result text as the no-data status on the
            // first page, or as a toast that also stops paging on later pages.
            if (pageIndex == 0) {
                showStatus(STATUS_ERROR_NODATA, R.drawable.no_data_icon, response?.body()?.result)
            } else {
                toast.show(response?.body()?.result)
                plane_rv?.setPullLoadMoreEnable(false)
            }
            pageIndex--
            if (pageIndex < 0)
                pageIndex = 0
        }
    }

    /**
     * Handles the reply to the add-trip post sent from the add button.
     */
    private var addCallback = object : Callback<ApiResponse<JsonObject>> {
        override fun onFailure(call: Call<ApiResponse<JsonObject>>?, t: Throwable?) {
            progress.dismiss()
            toast.show("添加行程失败")
        }

        override fun onResponse(call: Call<ApiResponse<JsonObject>>?, response: Response<ApiResponse<JsonObject>>?) {
            progress.dismiss()
            if (response != null && response.isSuccessful && response.body()?.result_code == 0) {
                // finish is passed to the toast, so the screen closes through the toast's
                // callback.
                toast.show(response.body()?.result) {
                    finish()
                }
            } else
                toast.show(response?.body()?.result ?: "添加行程失败")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or one with no data leaves both cities and the list untouched.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == 113) {
                plane_start_city?.text = data.getStringExtra("name")
                from = data.getStringExtra("code")
            } else if (requestCode == 114) {
                plane_end_city?.text = data.getStringExtra("name")
                to = data.getStringExtra("code")
            }
            // The old list is cleared before reloading, so if loadData returns early because the
            // other city or the date is still empty, the list stays empty.
            adapter.setData(null)
            loadData()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The toast dialog is dismissed when the activity is destroyed.
        toast.dismiss()
    }

    /**
     * This and the lifecycle overrides below only wrap the superclass calls with NBS
     * instrumentation.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }
}
