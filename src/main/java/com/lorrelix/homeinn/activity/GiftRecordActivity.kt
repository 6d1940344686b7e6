/*
 * Shows a paged list of card records fetched with the user's token, and opens a detail screen when
 * a card is tapped. onCreate builds the DataManager, the toast dialog and the API service, then
 * loadFestivalProgress sets up the list and loadData sends the first request. The first request
 * and every pull-up request report to one shared ResponseCallback. It appends results to cards,
 * hands the whole array to the adapter, and switches the list, load-more and status views. The
 * page counter rises before each load-more request and drops back when that request fails or
 * brings nothing, so the next pull asks for the same page again.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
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
import com.lorrelix.homeinn.adapter.CardListAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.BalanceInfo
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GiftRecordActivity : BaseActivity() {
    @JvmField
    var _nbs_trace: NBSTraceUnit? = null
    private lateinit var userApi: UserAPIService
    private lateinit var dataManager: DataManager
    private lateinit var adapter: CardListAdapter
    private lateinit var rv: XRecyclerView
    /**
     * Records gathered across all loaded pages; the adapter is always given this whole array,
     * never a single page.
     */
    private var cards = arrayOf<BalanceInfo>()
    /**
     * One instance serves both the first load and every load-more, so the callback tells them
     * apart only by the value of page.
     */
    private val callback = ResponseCallback()
    /**
     * Zero selects the first-page branches in ResponseCallback; any higher value selects the
     * appending branches.
     */
    private var page = 0
    private lateinit var toastDialog: HomeInnToastDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before super.onCreate and is closed by activityCreateEndIns after all
        // setup below.
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_receive_record)
        dataManager = DataManager(this)
        toastDialog = HomeInnToastDialog(this)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        loadFestivalProgress()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun loadFestivalProgress() {
        // rv must be assigned before any response arrives, because onFailure uses it directly.
        rv = findViewById(R.id.user_list)
        rv.setPullLoadMoreEnable(true)
        rv.setPullRefreshEnable(false)
        rv.setLayoutManager(LinearLayoutManager(this))
        rv.setSwipeEnable(false)
        // The four extra keys are what gets sent to GiftCardDetailActivity; renaming one here
        // changes what that screen receives.
        adapter = CardListAdapter(this) { cardInfo ->
            startActivity(Intent(this, GiftCardDetailActivity::class.java)
                    .putExtra("card_type", cardInfo.card_attr)
                    .putExtra("card_no", cardInfo.card_no)
                    .putExtra("value", cardInfo.value)
                    .putExtra("card_date", cardInfo.date)
            )
        }
        rv.setAdapter(adapter)
        // Pulling the list up loads the next page; pull-to-refresh is disabled
        rv.setPullRefreshListener(object : XRecyclerView.b {
            // Left empty, so this callback changes neither page nor the request state.
            override fun a() {

            }

            override fun b() {
                // Incremented before the request so the callback sees page > 0 and takes the
                // appending branches.
                page += 1
                userApi.getUserList(dataManager.getToken(), page).enqueue(callback)
            }
        })

        loadData()
    }

    private inner class ResponseCallback : Callback<ApiResponse<ApiResponse.CardPage>> {
        /**
         * Hides the list and disables load-more first. On page 0 it then either shows cards
         * already gathered or shows a network error with an empty adapter. On a later page it
         * shows the existing list again.
         */
        override fun onFailure(call: Call<ApiResponse<ApiResponse.CardPage>>, t: Throwable) {
            findViewById<XRecyclerView>(R.id.user_list).apply {
                visibility = View.GONE
                VdsAgent.onSetViewVisibility(this, View.GONE)
            }
            rv.setPullLoadMoreEnable(false)
            showStatus(STATUS_DONE)
            if (page == 0) {
                if (cards.isNotEmpty()) {
                    findViewById<XRecyclerView>(R.id.user_list)?.setPullLoadMoreEnable(true)
                    adapter.setData(cards)
                    findViewById<XRecyclerView>(R.id.user_list)?.apply {
                        visibility = View.VISIBLE
                        VdsAgent.onSetViewVisibility(this, View.VISIBLE)
                    }
                } else {
                    showStatus(STATUS_ERROR_NETWORK)
                    findViewById<XRecyclerView>(R.id.user_list)?.setPullLoadMoreEnable(false)
                    adapter.setData(null)
                }
            } else {
                findViewById<XRecyclerView>(R.id.user_list)?.apply {
                    visibility = View.VISIBLE
                    VdsAgent.onSetViewVisibility(this, View.VISIBLE)
                }
                // Undoes the increment from the pull: if the pull from page 1 to 2 fails, page
                // returns to 1, and the next pull requests page 2 again.
                page--
            }
            // Reached on every failure path, after visibility and load-more are settled.
            findViewById<XRecyclerView>(R.id.user_list)?.d()
        }

        /**
         * The list starts hidden and each branch decides whether to show it. A non-null response
         * with a success status is then split by page and by result_code.
         */
        override fun onResponse(call: Call<ApiResponse<ApiResponse.CardPage>>, response: Response<ApiResponse<ApiResponse.CardPage>>?) {
            findViewById<XRecyclerView>(R.id.user_list)?.apply {
                visibility = View.GONE
                VdsAgent.onSetViewVisibility(this, View.GONE)
            }
            showStatus(STATUS_DONE)
            if (response != null && response.isSuccessful) {
                if (page == 0) {
                    if (response.body()!!.result_code == 0) {
                        if (response.body()?.data != null && response.body()?.data!!.list.isNotEmpty()) {
                            val records = response.body()!!.data!!
                            // Ten or more records keep load-more on; a response with 7 turns it
                            // off, so pulling up sends no further request.
                            findViewById<XRecyclerView>(R.id.user_list)?.setPullLoadMoreEnable(records.list.size >= 10)
                            // After loadData cleared cards, the first page leaves cards equal to
                            // this response's list, for example 10 items. A later page of 7 then
                            // makes 17.
                            cards = cards.plus(records.list)

                            adapter.setData(cards)
                            findViewById<XRecyclerView>(R.id.user_list)?.apply {
                                visibility = View.VISIBLE
                                VdsAgent.onSetViewVisibility(this, View.VISIBLE)
                            }
                        } else if (cards.isNotEmpty()) {
                            findViewById<XRecyclerView>(R.id.user_list)?.setPullLoadMoreEnable(response.body()?.data!!.list.size >= 10)
                            adapter.setData(cards)
                            findViewById<XRecyclerView>(R.id.user_list)?.apply {
                                visibility = View.VISIBLE
                                VdsAgent.onSetViewVisibility(this, View.VISIBLE)
                            }
                        } else {
                            findViewById<XRecyclerView>(R.id.user_list)?.apply {
                                visibility = View.GONE
                                VdsAgent.onSetViewVisibility(this, View.GONE)
                            }
                            // With no records gathered and an empty list from the server, the
                            // status view shows the no-data icon and label.
                            showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, getString(R.string.label_no_use_list), View.GONE)
                            findViewById<XRecyclerView>(R.id.user_list)?.setPullLoadMoreEnable(false)
                            adapter.setData(null)
                        }
                    } else if (cards.isNotEmpty()) {
                        findViewById<XRecyclerView>(R.id.user_list)?.setPullLoadMoreEnable(response.body()?.data!!.list.size >= 10)
                        adapter.setData(cards)
                        findViewById<XRecyclerView>(R.id.user_list)?.apply {
                            visibility = View.VISIBLE
                            VdsAgent.onSetViewVisibility(this, View.VISIBLE)
                        }
                    } else {
                        // A non-zero result_code with nothing cached shows the server's own result
                        // text as the status message.
                        showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, response.body()!!.result, 0)
                        findViewById<XRecyclerView>(R.id.user_list)?.setPullLoadMoreEnable(false)
                        adapter.setData(null)
                    }
                } else {
                    // Records from earlier pages are still valid, so the list is shown again
                    // whatever this page returned.
                    findViewById<XRecyclerView>(R.id.user_list)?.apply {
                        visibility = View.VISIBLE
                        VdsAgent.onSetViewVisibility(this, View.VISIBLE)
                    }
                    if (response.body()?.result_code == 0) {
                        if (response.body()?.data != null && response.body()?.data!!.list.isNotEmpty()) {
                            val records = response.body()!!.data!!
                            findViewById<XRecyclerView>(R.id.user_list)?.setPullLoadMoreEnable(records.list.size >= 10)
                            cards = cards.plus(records.list)

                            adapter.setData(cards)
                        } else {
                            // An empty later page steps page back and turns load-more off, which
                            // ends paging.
                            page--
                            findViewById<XRecyclerView>(R.id.user_list)?.setPullLoadMoreEnable(false)
                        }
                    } else {
                        // Only page is stepped back here; load-more keeps its setting, so the user
                        // can pull again to retry.
                        page--
                    }
                }
            } else {
                // Reached when the response is null or its HTTP status is not successful.
                if (page == 0) {
                    if (cards.isNotEmpty()) {
                        findViewById<XRecyclerView>(R.id.user_list)?.setPullLoadMoreEnable(response!!.body()?.data!!.list.size >= 10)
                        adapter.setData(cards)
                        findViewById<XRecyclerView>(R.id.user_list)?.apply {
                            visibility = View.VISIBLE
                            VdsAgent.onSetViewVisibility(this, View.VISIBLE)
                        }
                    } else {
                        showStatus(STATUS_ERROR_NETWORK)
                        adapter.setData(null)
                    }
                } else {
                    findViewById<XRecyclerView>(R.id.user_list)?.apply {
                        visibility = View.VISIBLE
                        VdsAgent.onSetViewVisibility(this, View.VISIBLE)
                    }
                    page--
                }
            }

            findViewById<XRecyclerView>(R.id.user_list)?.d()
        }

    }

    override fun loadData() {
        // Clearing first keeps a reload from appending to old records. The request below sends
        // whatever value page currently holds.
        cards = arrayOf()
        // Progress stays visible with the list hidden until ResponseCallback decides what to show.
        showStatus(STATUS_PROGRESS)
        findViewById<XRecyclerView>(R.id.user_list).apply {
            visibility = View.GONE
            VdsAgent.onSetViewVisibility(this, View.GONE)
        }

        userApi.getUserList(dataManager.getToken(), page).enqueue(callback)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Reports the key press to the instrumentation before normal key handling, and returns the
        // superclass result unchanged.
        NBSActionInstrumentation.onKeyDownAction(keyCode, javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        // The lifecycle overrides here and below only bracket the superclass call with
        // instrumentation begin/end reports.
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
        // Only the stop is reported here; no end marker follows super.onStop.
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }
}
