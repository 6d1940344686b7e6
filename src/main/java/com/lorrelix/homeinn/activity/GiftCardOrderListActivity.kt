/*
 * Shows the user's gift card orders, fetched page by page from the order API with the token held
 * by DataManager, and lets the user open an order's detail or resend its card. onCreate creates
 * the helpers, then calls setupRecyclerView before loadData, because orderCallback reads rv and
 * adapter. Every list request, whether the first load, a refresh or a load-more, reports to the
 * single orderCallback, which shares page and orders with the listeners. A page 0 result replaces
 * what is shown, and a later page is appended to it. A later page that is empty or fails moves
 * page back by one, so the next load-more asks for that page again.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.an.xrecyclerview.view.XRecyclerView
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.GiftCardOrderAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.GiftCardOrder
import com.lorrelix.homeinn.model.GiftCardOrderList
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GiftCardOrderListActivity : BaseActivity() {

    private lateinit var rv: XRecyclerView
    private lateinit var adapter: GiftCardOrderAdapter
    private lateinit var orderApi: OrderAPIService
    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var toast: HomeInnToastDialog
    private lateinit var dataManager: DataManager

    /**
     * Zero-based page index sent with each list request. It is raised before a load-more request
     * and lowered again when that page is empty or fails.
     */
    private var page = 0
    /**
     * Formats the current time as hours, minutes and seconds for setRefreshTime, which is called
     * after every list response and every list failure.
     */
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("HH:mm:ss", Locale.CHINA)
    /**
     * Orders from all pages loaded so far. It is emptied before each page 0 request, grows with
     * each non-empty page, and is handed whole to the adapter.
     */
    private var orders: Array<GiftCardOrder> = arrayOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_giftcard_order_list)
        dataManager = DataManager(this)
        toast = HomeInnToastDialog(this)
        progressDialog = HomeInnProgressDialog(this)
        // ApiFactory.create receives dataManager, so DataManager must be created before this line.
        orderApi = ApiFactory.create(OrderAPIService::class.java, dataManager, true)
        setupRecyclerView()
        loadData()
    }

    private fun setupRecyclerView() {
        rv = findViewById(R.id.order_list)
        // Load-more starts enabled. orderCallback later turns it on or off depending on each
        // page's size and outcome.
        rv.setPullLoadMoreEnable(true)
        rv.setPullRefreshEnable(true)
        rv.layoutManager = LinearLayoutManager(this)
        rv.setSwipeEnable(false)

        // The adapter gets two callbacks, and each is passed an order. The first logs an analytics
        // event and opens GiftCardOrderDetailActivity with that order's order_no under the
        // "order_no" extra. The second resends that order's gift card.
        adapter = GiftCardOrderAdapter(this, {
            Analytics.logEvent("asset_wallet_gift_order_detail")
            startActivity(Intent(this, GiftCardOrderDetailActivity::class.java)
                    .putExtra("order_no", it.order_no))
        }, {
            resendGiftCard(it.order_no)
        })
        rv.adapter = adapter

        // a(): pull to refresh, b(): load more
        rv.setPullRefreshListener(object : XRecyclerView.b {
            override fun a() {
                // Page and orders are reset before the request, so the callback's page 0 branch
                // rebuilds the list instead of appending the same orders twice.
                page = 0
                orders = arrayOf()
                orderApi.getGiftCardOrderList(dataManager.getToken(), page).enqueue(orderCallback)
            }

            override fun b() {
                // Page is raised before the request so the callback sees the page that was asked
                // for.
                page++
                orderApi.getGiftCardOrderList(dataManager.getToken(), page).enqueue(orderCallback)
            }
        })
    }

    /**
     * The progress dialog is dismissed on both outcomes. The server's result text is shown only
     * for a successful HTTP status.
     */
    private fun resendGiftCard(orderNo: String) {
        progressDialog.show()
        orderApi.resendGiftCard(orderNo, dataManager.getToken()).enqueue(object : Callback<ApiResponse<Any>> {
            override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
                progressDialog.dismiss()
                toast.show(getString(R.string.label_api_no_response))
            }

            override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
                progressDialog.dismiss()
                if (response!!.isSuccessful) {
                    toast.show(response.body()?.result)
                }
            }
        })
    }

    /**
     * Shows the progress status and hides the list until orderCallback decides what to show. The
     * current page is sent as it stands, so the call from onCreate asks for page 0.
     */
    override fun loadData() {
        showStatus(STATUS_PROGRESS)
        findViewById<XRecyclerView>(R.id.order_list).visibility = View.GONE
        orders = arrayOf()
        orderApi.getGiftCardOrderList(dataManager.getToken(), page).enqueue(orderCallback)
    }

    /**
     * 订单列表回调
     */
    private val orderCallback = object : Callback<ApiResponse<GiftCardOrderList>> {

        // The list is hidden first and then shown again by the branch that has data to display.
        // Each branch sets the status view, whether load-more stays enabled, and the adapter's
        // contents.
        override fun onResponse(call: Call<ApiResponse<GiftCardOrderList>>?, response: Response<ApiResponse<GiftCardOrderList>>?) {
            findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.GONE
            rv.setRefreshTime(dateFormat.format(Date()))
            findViewById<XRecyclerView>(R.id.order_list)?.c()
            findViewById<XRecyclerView>(R.id.order_list)?.d()

            if (response != null && response.isSuccessful) {
                if (page == 0) {
                    findViewById<XRecyclerView>(R.id.order_list)?.layoutManager?.scrollToPosition(0)
                    if (response.body()!!.result_code == 0) {
                        val list = response.body()?.data

                        if (list != null && list.list.isNotEmpty()) {
                            // Load-more stays enabled only when the page holds at least 10 orders,
                            // and a shorter page is taken as the last one. For example, 7 orders
                            // turns load-more off, while 10 leaves it on.
                            findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(response.body()!!.data!!.list.size >= 10)
                            this@GiftCardOrderListActivity.orders += list.list
                            adapter.setData(this@GiftCardOrderListActivity.orders)
                            showStatus(STATUS_DONE)
                            findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.VISIBLE
                        } else if (this@GiftCardOrderListActivity.orders.isNotEmpty()) {
                            findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(response.body()!!.data!!.list.size >= 10)
                            adapter.setData(this@GiftCardOrderListActivity.orders)
                            showStatus(STATUS_DONE)
                            findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.VISIBLE
                        } else {
                            findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.GONE
                            showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, getString(R.string.label_no_gift_card), View.GONE)
                            findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(false)
                            adapter.setData(null)
                        }

                    } else {
                        if (this@GiftCardOrderListActivity.orders.isNotEmpty()) {
                            findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(response.body()!!.data!!.list.size >= 10)
                            adapter.setData(this@GiftCardOrderListActivity.orders)
                            showStatus(STATUS_DONE)
                            findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.VISIBLE
                        } else {
                            // A non-zero result code with nothing held shows the server's result
                            // message as the error text.
                            showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, response.body()!!.result, View.VISIBLE)
                            findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(false)
                            adapter.setData(null)
                        }
                    }
                } else {
                    // For later pages the list stays visible whatever happens, and only a
                    // non-empty page changes its contents.
                    showStatus(STATUS_DONE)
                    findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.VISIBLE
                    if (response.body()?.result_code == 0) {
                        val list = response.body()?.data
                        if (list != null && list.list.isNotEmpty()) {
                            // New orders are appended to the held array, and the whole array goes
                            // to the adapter.
                            orders += list.list
                            adapter.setData(orders)
                        } else {
                            // An empty later page is taken as the end of the list. Page steps back
                            // to the last page that loaded, and load-more is turned off.
                            page--
                            findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(false)
                        }
                    } else {
                        // A non-zero result code on a later page steps back, so the next load-more
                        // retries the same page.
                        page--
                    }
                }
            } else {
                // Reached when the HTTP status is not successful.
                if (page == 0) {
                    if (orders.isNotEmpty()) {
                        findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(response!!.body()?.data!!.list.size >= 10)
                        adapter.setData(orders)
                        showStatus(STATUS_DONE)
                        findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.VISIBLE
                    } else {
                        // Nothing is held, so the network error state is shown.
                        showStatus(STATUS_ERROR_NETWORK)
                        adapter.setData(null)
                    }
                } else {
                    showStatus(STATUS_DONE)
                    findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.VISIBLE
                    // Page steps back so the same page is asked for again.
                    page--
                }
            }
        }

        // Load-more is turned off first, and is turned back on only when page 0 still has held
        // orders or when a later page failed, so the user can try again.
        override fun onFailure(call: Call<ApiResponse<GiftCardOrderList>>?, t: Throwable?) {
            findViewById<XRecyclerView>(R.id.order_list).visibility = View.GONE
            rv.setPullLoadMoreEnable(false)
            rv.setRefreshTime(dateFormat.format(Date()))
            findViewById<XRecyclerView>(R.id.order_list)?.c()
            findViewById<XRecyclerView>(R.id.order_list)?.d()

            if (page == 0) {
                findViewById<XRecyclerView>(R.id.order_list)?.layoutManager?.scrollToPosition(0)
                if (orders.isNotEmpty()) {
                    findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(true)
                    adapter.setData(orders)
                    showStatus(STATUS_DONE)
                    findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.VISIBLE
                } else {
                    // With no orders to show, the network error state replaces the list.
                    showStatus(STATUS_ERROR_NETWORK)
                    findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(false)
                    adapter.setData(null)
                }

            } else {
                findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.VISIBLE
                findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(true)
                showStatus(STATUS_DONE)
                // Page steps back by one, so the next load-more requests the page that failed.
                page--
            }
        }

    }
}
