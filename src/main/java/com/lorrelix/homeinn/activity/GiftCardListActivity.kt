/*
 * Loads the gift cards tied to an order and lets the user recharge each one into their balance.
 * onCreate reads the order number and type from the launching intent, builds the user API with the
 * stored token source, wires the adapter's item action to a recharge request and starts the first
 * card fetch. getDecodeCallback fills the list or swaps in an error or no-data status;
 * rechargeCallback reports the outcome in a toast and, after a successful recharge, hands the
 * toast a follow-up that fetches the cards again. The remaining overrides wrap the base lifecycle
 * calls with instrumentation.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.KeyEvent
import android.view.View
import com.an.xrecyclerview.view.XRecyclerView
import com.growingio.android.sdk.autoburry.VdsAgent
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.GiftCardAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.BalanceInfo
import com.lorrelix.homeinn.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GiftCardListActivity : BaseActivity() {
    /**
     * Order whose cards are fetched; every getDecode call uses it, including the reload after a
     * recharge.
     */
    private var orderNo = ""
    /**
     * Read from the intent's "type" extra with a default of 0; it picks the title and is passed to
     * the adapter with each card list.
     */
    private var cardType = 0
    private lateinit var dataManager: DataManager
    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var toast: HomeInnToastDialog
    private lateinit var userApi: UserAPIService
    private lateinit var recyclerView: XRecyclerView
    private lateinit var adapter: GiftCardAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_card_list)
        orderNo = intent.getStringExtra("order_no")
        cardType = intent.getIntExtra("type", 0)
        dataManager = DataManager(this)
        progressDialog = HomeInnProgressDialog(this)
        toast = HomeInnToastDialog(this)
        progressDialog.cancelable(true)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        // For example, type 0 shows the receive title, while 1 or any other value shows the
        // password title.
        if (cardType == 0) {
            changeTitle(R.string.title_gift_card_receive)
        } else {
            changeTitle(R.string.title_look_pwd)
        }
        recyclerView = findViewById(R.id.list)
        // Pull-refresh and load-more are off, so the list only reloads through the requests this
        // activity enqueues.
        recyclerView.setPullLoadMoreEnable(false)
        recyclerView.setPullRefreshEnable(false)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setSwipeEnable(false)
        // The adapter calls this with the chosen card; card number and password each pass through
        // encodePubPar and then getPubPar before the recharge call. The progress dialog opened
        // here is closed in every branch of rechargeCallback.
        adapter = GiftCardAdapter(this) {
            progressDialog.show()
            val token = dataManager.getToken()
            val cardNo = Utils.getPubPar(Utils.encodePubPar(it.card_no))
            val password = Utils.getPubPar(Utils.encodePubPar(it.pass))
            userApi.recharge(token, cardNo, password).enqueue(rechargeCallback)
        }
        recyclerView.adapter = adapter
        // The progress status stays until getDecodeCallback replaces it.
        showStatus(STATUS_PROGRESS)
        userApi.getDecode(dataManager.getToken(), orderNo).enqueue(getDecodeCallback)
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Closes both dialogs, which may still be open if the activity ends while a request or toast
     * is showing.
     */
    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
        progressDialog.dismiss()
    }

    private val getDecodeCallback = object : Callback<ApiResponse<ApiResponse.CardListData>> {
        override fun onFailure(call: Call<ApiResponse<ApiResponse.CardListData>>?, t: Throwable?) {
            recyclerView.visibility = View.GONE
            VdsAgent.onSetViewVisibility(recyclerView, View.GONE)
            showStatus(STATUS_ERROR_SERVER)
        }

        override fun onResponse(call: Call<ApiResponse<ApiResponse.CardListData>>?, response: Response<ApiResponse<ApiResponse.CardListData>>?) {
            // The list is hidden and the status set to done first, so the list becomes visible
            // only when a non-empty card list arrives; a successful reply with zero cards leaves
            // it hidden under the done status.
            recyclerView.visibility = View.GONE
            VdsAgent.onSetViewVisibility(recyclerView, View.GONE)
            showStatus(STATUS_DONE)
            if (response != null && response.isSuccessful) {
                // A non-zero result_code or missing data shows the no-data status with the
                // server's result text.
                if (response.body()!!.result_code == 0 && response.body()!!.data != null) {
                    if (response.body()!!.data != null && response.body()!!.data!!.cards.size != 0) {
                        recyclerView.visibility = View.VISIBLE
                        VdsAgent.onSetViewVisibility(recyclerView, View.VISIBLE)
                        adapter.update(response.body()!!.data!!.cards, cardType)
                    }
                } else {
                    recyclerView.visibility = View.GONE
                    VdsAgent.onSetViewVisibility(recyclerView, View.GONE)
                    showStatus(STATUS_ERROR_NODATA, R.drawable.no_data_icon, response.body()?.result, 0)
                }
            } else {
                // A null or non-2xx response counts as a server error.
                recyclerView.visibility = View.GONE
                VdsAgent.onSetViewVisibility(recyclerView, View.GONE)
                showStatus(STATUS_ERROR_SERVER)
            }
        }

    }

    /**
     * Handles the outcome of a recharge started from the adapter action in onCreate.
     */
    private val rechargeCallback = object : Callback<ApiResponse<BalanceInfo>> {
        override fun onFailure(call: Call<ApiResponse<BalanceInfo>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<BalanceInfo>>?, response: Response<ApiResponse<BalanceInfo>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                if (response.body()!!.result_code == 0) {
                    // Amount and result text are joined with no separator; an amt of 50 and a
                    // result of "X" give "50X".
                    val content = "${response.body()!!.data!!.amt}${response.body()!!.result}"
                    // Runs the follow-up given to the toast, which shows progress and fetches the
                    // cards again so the list reflects the recharge.
                    toast.show(content) {
                        showStatus(STATUS_PROGRESS)
                        userApi.getDecode(dataManager.getToken(), orderNo).enqueue(getDecodeCallback)
                    }
                } else {
                    toast.show(response.body()?.result)
                }
            } else {
                // Retrofit gives unsuccessful responses a null body, so the text passed here is
                // normally null.
                toast.show(response?.body()?.result)
            }
        }

    }

    /**
     * Records the key press for instrumentation, then leaves the handling to the base class.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.javaClass.name)
        return super.onKeyDown(keyCode, event)
    }
    @JvmField var _nbs_trace:NBSTraceUnit?=null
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

    /**
     * Reports start to the state monitor before the base call; onStop reports stop the same way.
     */
    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name)
        super.onStop()
    }

}
