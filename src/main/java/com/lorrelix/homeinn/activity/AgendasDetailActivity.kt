/*
 * Shows one travel agenda's detail as a list and lets the user delete it. onCreate reads the "id"
 * and "del_id" extras, builds the API client and dialogs, and wires the adapter's map, strategy
 * and hotel clicks to other screens. It then calls loadData, whose request is answered by
 * AgendasListCallback, which switches between the list and a status view. The delete button asks
 * for confirmation, posts delId and lets AgendasDeleteCallback report the outcome and close the
 * screen when result_code is 0. The lifecycle overrides wrap each base call with NBS tracing
 * calls.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.KeyEvent
import android.view.View
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.AgendasAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.TravelAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.AgendaDetail
import com.lorrelix.homeinn.model.ApiResponse
import kotlinx.android.synthetic.main.activity_agendas_detail.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AgendasDetailActivity : BaseActivity() {

    private lateinit var travelApi: TravelAPIService
    private lateinit var adapter: AgendasAdapter
    private lateinit var toast: HomeInnToastDialog
    private lateinit var progress: HomeInnProgressDialog
    private lateinit var delDialog: HomeInnAlertDialog
    private lateinit var dataManager: DataManager
    /**
     * Stays empty unless onCreate finds a non-empty "id" extra; loadData is still called from
     * onCreate when it stays empty.
     */
    private var agendaId = ""
    /**
     * Both callbacks are inner classes created once with the activity, so they reach its views and
     * dialogs and are reused for every request.
     */
    private val listCallback2 = AgendasListCallback()
    private var deleteCallback = AgendasDeleteCallback()
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agendas_detail)
        dataManager = DataManager(this)
        // dataManager must be built first because ApiFactory.create receives it, and its token and
        // user info are read again for each request.
        travelApi = ApiFactory.create(TravelAPIService::class.java, dataManager, true)

        toast = HomeInnToastDialog(this)
        delDialog = HomeInnAlertDialog(this)
        progress = HomeInnProgressDialog(this)
        val agenda_id = intent.getStringExtra("id")
        // Kept as a local that the delete confirm listener captures and sends to postDeleteAgendas
        // as read.
        val delId = intent.getStringExtra("del_id")
        // A null or empty id shows the error toast and leaves through onBackPressed from the
        // toast's block.
        if (agenda_id.isNullOrEmpty()) {
            toast.show("信息错误") {
                onBackPressed()
            }
        } else {
            agendaId = agenda_id
        }
        agendas_rv.layoutManager = LinearLayoutManager(this)
        // Each click lambda receives the tapped item from the adapter; the map handler
        // dereferences bj with !! for all four extras, so an item whose bj is null throws there.
        adapter = AgendasAdapter(this)
                .onMapClick {
                    Analytics.logEvent("travl_strategy_detail_map")
                    val intent = Intent(this, MapActivity::class.java)
                    intent.putExtra("lat", it.bj!!.lat)
                    intent.putExtra("lng", it.bj!!.lng)
                    intent.putExtra("hotel_name", it.bj!!.name)
                    intent.putExtra("hotel_address", it.bj!!.address)
                    intent.putExtra("visibility_near", false)
                    startActivity(intent)
                }
                .onStrategyClick {
                    Analytics.logEvent("travl_strategy_detail_strategy")
                    startActivity(Intent(this, StrategyDetailActivity::class.java).putExtra("id", it.id))
                }
                .onHotelClick {
                    val intent = Intent(this, HotelRoomActivity::class.java)
                    intent.putExtra("hotel_code", it.code)
                    intent.putExtra("hotel_name", it.name)
                    startActivity(intent)
                }
        // With pull-to-refresh and load-more off, the list is filled only through loadData.
        agendas_rv.setPullLoadMoreEnable(false)
        agendas_rv.setPullRefreshEnable(false)
        agendas_rv.adapter = adapter
        loadData()
        txt_title.text = getString(R.string.label_agendas_detail)
        back_btn.setOnClickListener {
            onBackPressed()
        }
        del_btn.setOnClickListener {
            Analytics.logEvent("travl_strategy_detail_del")
            delDialog
                    .cancelable(true)
                    .cancelOutside(true)
                    .setContent(R.string.label_warning_delete_travel)
                    .setSecondButton(R.string.label_yes, object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            progress.show()
                            travelApi.postDeleteAgendas(dataManager.token(), delId)
                                    .enqueue(deleteCallback)
                        }
                    }).setFirstButton(R.string.label_cancel, null)
                    .show()
        }
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Hides the list until AgendasListCallback decides what to show; the account level goes to the
     * server as a string, or as an empty string when no user info is stored.
     */
    override fun loadData() {
        agendas_rv.visibility = View.GONE
        // loading status while the detail request runs
        showStatus(STATUS_PROGRESS)
        val user = dataManager.userInfo()
        travelApi.getAgendasDetail(agendaId, user?.account_level?.toString() ?: "")
                .enqueue(listCallback2)
    }

    /**
     * Dismisses the toast and progress dialogs so neither is left showing after the activity is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
        progress.dismiss()
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name)
        super.onStop()
    }


    /**
     * Chooses the screen state for the detail request: a successful response with result_code 0
     * and non-null data fills the adapter, a body failing that check shows the server error with
     * the body's result text, and a failed call or non-successful response shows the network
     * error.
     */
    inner class AgendasListCallback : Callback<ApiResponse<AgendaDetail>> {

        override fun onFailure(call: Call<ApiResponse<AgendaDetail>>?, t: Throwable?) {
            agendas_rv.visibility = View.GONE
            showStatus(STATUS_ERROR_NETWORK)
        }

        override fun onResponse(call: Call<ApiResponse<AgendaDetail>>?, response: Response<ApiResponse<AgendaDetail>>?) {
            // Clears the progress status and shows the list first, then each failing branch hides
            // the list again.
            showStatus(STATUS_DONE)
            agendas_rv.visibility = View.VISIBLE
            if (response != null && response.isSuccessful) {
                if (response.body() != null && response.body()!!.result_code == 0
                        && response.body()!!.data != null) {
                    adapter.setData(response.body()?.data!!)
                } else {
                    agendas_rv.visibility = View.GONE
                    showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, response.body()?.result, 0)
                }
            } else {
                agendas_rv.visibility = View.GONE
                showStatus(STATUS_ERROR_NETWORK)
            }
        }

    }

    /**
     * For the delete request, result_code 0 shows the server's message and leaves the screen, any
     * other code shows the message and stays, and a failed call or non-successful response shows
     * the generic no-response text.
     */
    inner class AgendasDeleteCallback : Callback<ApiResponse<Any>> {

        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progress.dismiss()
            if (response != null && response.isSuccessful) {
                // The body is read with !!, so a successful response that has no body throws here.
                if (response.body()!!.result_code == 0) {
                    toast.show(response.body()!!.result)
                    onBackPressed()
                } else {
                    toast.show(response.body()!!.result)
                }
            } else {
                toast.show(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progress.dismiss()
            toast.show(R.string.label_api_no_response)
        }
    }
}
