/*
 * Lets the user pick a departure city, an arrival city and a date, fetches the matching trains
 * page by page, and posts the selected train as a trip. City picks come back through
 * onActivityResult and the date through the date dialog's dismiss listener. Each pick clears the
 * list and calls loadData, which sends a request only once all three values are set.
 * trafficCallback either replaces or extends the adapter's rows depending on pageIndex, and steps
 * the index back when a page fails or is empty. The add button, visible only while the adapter
 * reports a selection, sends the chosen train, and addCallback closes the screen on success.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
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
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// 添加列车
class AddTrainActivity : BaseActivity() {

    @JvmField
    var _nbs_trace: NBSTraceUnit? = null

    private lateinit var toast: HomeInnToastDialog
    private lateinit var dateDialog: SingleDateDialog
    private lateinit var progress: HomeInnProgressDialog
    private lateinit var travelApi: TravelAPIService
    private lateinit var adapter: TrafficAdapter
    private lateinit var dataManager: DataManager

    /**
     * Zero-based page of the current query. At 0 a response replaces the adapter rows; above 0 it
     * appends them. loadData resets it to 0, and every rollback clamps it so it never drops below
     * 0.
     */
    private var pageIndex = 0
    /**
     * from and to hold city codes returned by TrafficCityActivity, and date holds the dialog's
     * value. An empty string means not chosen yet, which keeps loadData from sending a request.
     */
    private var to = ""
    private var from = ""
    private var date = ""
    /**
     * Filled from the "city" field of the last non-empty trips page and sent with postTraffic. It
     * stays empty until such a page arrives.
     */
    private var cityCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_train)

        dataManager = DataManager(this)
        toast = HomeInnToastDialog(this)
        dateDialog = SingleDateDialog(this)
        progress = HomeInnProgressDialog(this)

        travelApi = ApiFactory.create(TravelAPIService::class.java, dataManager, true)

        // The listener receives whether a row is selected. It shows or hides the add button to
        // match and mirrors the change to VdsAgent.
        adapter = TrafficAdapter(this).setOnSelectListener {
            val addTv = findViewById<TextView>(R.id.add_train_btn)
            if (addTv != null) {
                val visibility = if (it) View.VISIBLE else View.GONE
                addTv.visibility = visibility
                VdsAgent.onSetViewVisibility(addTv, visibility)
            }
        }

        dateDialog.setDateTitle(R.string.label_strategy_date_choice)
        // The button only dismisses the dialog. The new date is read in the dismiss listener set
        // below, so every dismissal triggers a reload, not just this button.
        dateDialog.setDoneButton(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                dateDialog.dismiss()
                NBSActionInstrumentation.onClickEventExit()
            }
        })

        // Load-more stays off until trafficCallback sees a page with at least 10 trips.
        // Pull-to-refresh is never enabled here.
        findViewById<XRecyclerView>(R.id.train_rv)?.setPullLoadMoreEnable(false)
        findViewById<XRecyclerView>(R.id.train_rv)?.setPullRefreshEnable(false)
        findViewById<XRecyclerView>(R.id.train_rv).setLayoutManager(LinearLayoutManager(this))
        findViewById<XRecyclerView>(R.id.train_rv)?.setAdapter(adapter)
        findViewById<XRecyclerView>(R.id.train_rv)?.setPullRefreshListener(object : XRecyclerView.b {
            override fun a() {}

            // loads the next page
            override fun b() {
                // The index is raised before the request so trafficCallback treats the response as
                // an append. If that page fails or comes back empty, the callback lowers it again,
                // so the next pull asks for the same page.
                pageIndex++
                travelApi.getTraffics(dataManager.getToken(), from, to, date, "0", pageIndex).enqueue(trafficCallback)
            }

        })

        findViewById<TextView>(R.id.train_start_city).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                Analytics.onEvent("travl_add_train_start")
                // Request code 113 marks the start city and 114 the end city, and both open the
                // same picker with kind "0". The returned name and code are applied in
                // onActivityResult.
                startActivityForResult(Intent(this@AddTrainActivity, TrafficCityActivity::class.java).putExtra("kind", "0"), 113)
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        findViewById<TextView>(R.id.train_end_city).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                Analytics.onEvent("travl_add_train_arrive")
                startActivityForResult(Intent(this@AddTrainActivity, TrafficCityActivity::class.java).putExtra("kind", "0"), 114)
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        findViewById<LinearLayout>(R.id.train_date_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                Analytics.onEvent("travl_add_train_date")
                dateDialog.show()
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        findViewById<TextView>(R.id.add_train_btn)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                // Copies the selected train into the post body. The renamed fields are code to
                // title, arrive_time to end_time, start_station and end_station to the two station
                // keys, and run_time to duration. The progress dialog shown here is dismissed in
                // addCallback on every outcome.
                val item = adapter.getSelectedItem()
                if (item != null) {
                    val param = hashMapOf<String, String>()
                    param.put("title", item["code"].asString)
                    param.put("start_time", item["start_time"].asString)
                    param.put("end_time", item["arrive_time"].asString)
                    param.put("departure_station", item["start_station"].asString)
                    param.put("destination_station", item["end_station"].asString)
                    param.put("duration", item["run_time"].asString)
                    param.put("city_code", cityCode)
                    progress.show()
                    travelApi.postTraffic(dataManager.getToken(), 2, date, param).enqueue(addCallback)
                }
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        dateDialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface) {
                // Clearing the adapter before loadData means that if a city is still missing, the
                // list simply stays empty and no request is made.
                date = dateDialog.getDate()
                findViewById<TextView>(R.id.train_date).text = date
                adapter.setData(null)
                loadData()
            }

        })
        NBSAppInstrumentation.activityCreateEndIns()
    }

    override fun loadData() {
        // All three values must be non-empty. On a new query, paging restarts at 0 and the add
        // button is hidden, since the cleared list has no selection.
        if (from.isNotEmpty() && to.isNotEmpty() && date.isNotEmpty()) {
            showStatus(STATUS_PROGRESS)
            pageIndex = 0
            val addTv = findViewById<TextView>(R.id.add_train_btn)
            if (addTv != null) {
                addTv.visibility = View.GONE
                VdsAgent.onSetViewVisibility(addTv, View.GONE)
            }
            travelApi.getTraffics(dataManager.getToken(), from, to, date, "0", pageIndex).enqueue(trafficCallback)
        }
    }

    private var trafficCallback = object : Callback<ApiResponse<JsonObject>> {
        override fun onFailure(call: Call<ApiResponse<JsonObject>>?, t: Throwable?) {
            // A failed page is rolled back. For example, failing page 2 returns the index to 1. A
            // failed first page stays at 0 because of the clamp.
            showStatus(STATUS_ERROR_NETWORK)
            pageIndex--
            if (pageIndex < 0) {
                pageIndex = 0
            }
        }

        override fun onResponse(call: Call<ApiResponse<JsonObject>>?, response: Response<ApiResponse<JsonObject>>?) {
            showStatus(STATUS_DONE)
            findViewById<XRecyclerView>(R.id.train_rv)?.let {
                // The count is taken before the success check. So 10 or more trips enables
                // load-more, 7 disables it, and an error body with no trips also disables it.
                val count = response?.body()?.data?.get("trips")?.asJsonArray?.size() ?: 0
                it.setPullLoadMoreEnable(count >= 10)
            }
            // Success requires both an HTTP success and result_code 0 in the body.
            if (response?.isSuccessful == true && response.body()?.result_code == 0) {
                if (response.body()?.data?.get("trips")?.isJsonArray == true
                        && (response.body()?.data?.get("trips")?.asJsonArray?.size() ?: 0) > 0
                        ) {
                    // Overwritten on every non-empty page. An absent "city" key yields an empty
                    // string.
                    cityCode = response.body()?.data?.get("city")?.asString ?: ""
                    if (pageIndex == 0) {
                        adapter.setData(response.body()?.data?.get("trips")?.asJsonArray)
                    } else {
                        adapter.addData(response.body()?.data?.get("trips")?.asJsonArray)
                    }
                } else {
                    // An empty or non-array trips result is treated like a failed page: roll back
                    // the index. The no-data status replaces the screen only on the first page.
                    if (pageIndex == 0)
                        showStatus(STATUS_ERROR_NODATA, R.drawable.no_data_icon, "未查询到列车")
                    pageIndex--
                    if (pageIndex < 0) {
                        pageIndex = 0
                    }
                }
            } else {
                // For a server-side error, a first page replaces the screen with the server's
                // message. A later page only shows the message as a toast and stops further
                // loading, keeping the rows already shown.
                if (pageIndex == 0) {
                    showStatus(STATUS_ERROR_NODATA, R.drawable.no_data_icon, response?.body()?.result)
                } else {
                    toast.show(response?.body()?.result)
                    findViewById<XRecyclerView>(R.id.train_rv)?.setPullLoadMoreEnable(false)
                }
                pageIndex--
                if (pageIndex < 0) {
                    pageIndex = 0
                }
            }
        }

    }

    /**
     * Handles the result of postTraffic from the add button.
     */
    private var addCallback = object : Callback<ApiResponse<JsonObject>> {
        override fun onFailure(call: Call<ApiResponse<JsonObject>>?, t: Throwable?) {
            progress.dismiss()
            toast.show("添加行程失败")
        }

        override fun onResponse(call: Call<ApiResponse<JsonObject>>?, response: Response<ApiResponse<JsonObject>>?) {
            progress.dismiss()
            if (response?.isSuccessful == true && response.body()?.result_code == 0) {
                // finish is passed to the toast, so the activity closes through the toast rather
                // than immediately after the response.
                toast.show(response.body()?.result) {
                    finish()
                }
            } else {
                // Falls back to the fixed failure text when the body or its message is missing.
                toast.show(response?.body()?.result ?: "添加行程失败")
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and empty results are ignored. Any OK result with data clears the list
        // and reloads, whichever request code it carries.
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                113 -> {
                    findViewById<TextView>(R.id.train_start_city)?.text = data.getStringExtra("name")
                    // The "code" extra is what the traffic query uses, while "name" is only
                    // displayed.
                    from = data.getStringExtra("code")
                }
                114 -> {
                    findViewById<TextView>(R.id.train_end_city)?.text = data.getStringExtra("name")
                    to = data.getStringExtra("code")
                }
            }
            adapter.setData(null)
            loadData()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The toast dialog can still be showing when the activity ends, for example after
        // addCallback calls finish through it.
        toast.dismiss()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // This and the lifecycle overrides below only wrap the super call with NetworkBench
        // tracing calls, begin before super and end after it. Keep that order when adding logic.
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
