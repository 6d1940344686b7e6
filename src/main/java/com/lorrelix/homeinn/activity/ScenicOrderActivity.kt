/*
 * Shows the signed-in user's scenic orders as a paged, pull-to-refresh list. onResume sets the
 * page index to 0 and calls loadData, which hides the list, shows a progress status and requests
 * that page. The listener's two overrides change the page index before requesting, and one shared
 * callback handles every reply. The callback reads the same page index to decide whether a reply
 * replaces the list or is appended to the orders already held. The adapter is built in onCreate,
 * so it exists before any reply can arrive.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.an.xrecyclerview.view.XRecyclerView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.ScenicOrderAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.ScenicOrder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ScenicOrderActivity : BaseActivity() {

    private lateinit var dataManager: DataManager
    private lateinit var userApi: UserAPIService
    private lateinit var toastDialog: HomeInnToastDialog
    private lateinit var adapter: ScenicOrderAdapter
    /**
     * Zero-based page index sent with each request; it is raised before a next-page request and
     * lowered again when that request fails.
     */
    private var page = 0

    /**
     * Orders collected across pages and handed to the adapter whole; emptied whenever the first
     * page is loaded again.
     */
    private var orders = arrayOf<ScenicOrder>()
    /**
     * Formats the time shown as the last refresh time, for example 14:05:09.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.CHINA)

    // Page 0 replaces the list, later pages are appended to it
    private val callback = object : Callback<ApiResponse<Array<ScenicOrder>>> {
        override fun onResponse(call: Call<ApiResponse<Array<ScenicOrder>>>, response: Response<ApiResponse<Array<ScenicOrder>>>) {
            showStatus(STATUS_DONE)
            val orderList = findViewById<XRecyclerView>(R.id.order_list)
            orderList?.d()
            orderList?.c()
            // The list starts out hidden for every reply, and only the branches that have orders
            // to show make it visible again.
            orderList?.visibility = View.GONE
            if (page <= 0) {
                orders = arrayOf()
                if (response.isSuccessful) {
                    // A result_code of 0 counts as success; any other code, or a missing body or
                    // data, ends in the server-error status below.
                    if (response.body()?.result_code == 0) {
                        response.body()?.data?.let {
                            // An empty first page shows the no-data status and turns off both
                            // pulls, so there is nothing to refresh or extend.
                            if (it.isEmpty()) {
                                adapter.setData(null)
                                showStatus(STATUS_ERROR_NODATA, R.drawable.no_data_icon, getString(R.string.label_tuniu_order_no_data))
                                orderList?.setPullLoadMoreEnable(false)
                                orderList?.setPullRefreshEnable(false)
                                return
                            }
                            orderList?.setPullRefreshEnable(true)
                            orderList?.setRefreshTime(timeFormat.format(Date()))
                            // Load-more stays on only after a full page: 10 or more orders enables
                            // it, while 7 turns it off and treats that page as the last.
                            orderList?.setPullLoadMoreEnable(it.size >= 10)
                            orders += it
                            orderList?.visibility = View.VISIBLE
                            adapter.setData(orders)
                            return
                        }
                    }
                    adapter.setData(null)
                    orderList?.setPullRefreshEnable(false)
                    orderList?.setPullLoadMoreEnable(false)
                    // Shows the server's result message when the body has one, and otherwise the
                    // generic no-data text.
                    showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, response.body()?.result
                            ?: getString(R.string.label_tuniu_order_no_data), 0)
                } else {
                    showStatus(STATUS_ERROR_NETWORK)
                    orderList?.setPullRefreshEnable(false)
                    orderList?.setPullLoadMoreEnable(false)
                    adapter.setData(null)
                }
            } else {
                orderList?.visibility = View.VISIBLE
                // A rejected next page moves the index back, so the next pull asks for the same
                // page again while the orders already shown stay as they are.
                if (!response.isSuccessful || response.body()?.result_code != 0) page --
                if (response.isSuccessful) {
                    if (response.body()?.result_code == 0) {
                        response.body()?.data?.let {
                            orderList?.setPullRefreshEnable(true)
                            orderList?.setRefreshTime(timeFormat.format(Date()))
                            orderList?.setPullLoadMoreEnable(it.size >= 10)
                            orders += it
                            adapter.setData(orders)
                            orderList?.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<Array<ScenicOrder>>>, t: Throwable) {
            t.printStackTrace()
            showStatus(STATUS_DONE)
            val orderList = findViewById<XRecyclerView>(R.id.order_list)
            orderList?.d()
            orderList?.c()
            orderList?.visibility = View.GONE
            // For a later page, a transport failure moves the index back, restores the orders
            // already held and re-enables both pulls so the user can retry.
            if (page > 0) {
                page --
                adapter.setData(orders)
                orderList?.visibility = View.VISIBLE
                orderList?.setPullRefreshEnable(true)
                orderList?.setPullLoadMoreEnable(true)
            } else {
                // If the first page fails, there is no list to fall back on, so only the
                // network-error status is shown.
                showStatus(STATUS_ERROR_NETWORK)
                orderList?.setPullRefreshEnable(false)
                orderList?.setPullLoadMoreEnable(false)
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scenic_order)

        dataManager = DataManager(this)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        toastDialog = HomeInnToastDialog(this)
        // Tapping an order opens its detail screen using order_no; the link listener opens a web
        // view with the order's url.
        adapter = ScenicOrderAdapter(this, {
            val intent = Intent(this, ScenicOrderDetailActivity::class.java)
            intent.putExtra("order_code", it.order_no)
            startActivity(intent)
        }).setOnLinkClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("url_data", it.url)
            startActivity(intent)
        }

        // Both pulls stay off until the first page arrives, and the callback turns them on when it
        // has orders to show.
        findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(false)
        findViewById<XRecyclerView>(R.id.order_list)?.setPullRefreshEnable(false)
        findViewById<XRecyclerView>(R.id.order_list)?.setSwipeEnable(false)
        findViewById<XRecyclerView>(R.id.order_list).layoutManager = LinearLayoutManager(this)
        findViewById<XRecyclerView>(R.id.order_list)?.adapter = adapter

        // a() is called on pull to refresh, b() when the next page is requested
        findViewById<XRecyclerView>(R.id.order_list)?.setPullRefreshListener(object : XRecyclerView.b {
            override fun b() {
                // The index is raised before the request, so the callback sees a page above 0 and
                // appends the reply.
                page ++
                loadFestivalProgress()
            }

            override fun a() {
                // Clearing the orders here, together with resetting the index, makes the callback
                // replace the list rather than append to it.
                page = 0
                orders = arrayOf()
                loadFestivalProgress()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Each return to this screen reloads from the first page, for example after coming back
        // from an order's detail screen.
        page = 0
        loadData()
    }

    override fun loadData() {
        findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.GONE
        showStatus(STATUS_PROGRESS)
        loadFestivalProgress()
    }

    private fun loadFestivalProgress() {
        // Sends the user token and the current page, and the shared callback receives the reply on
        // the main thread.
        userApi.getScenicOrders(dataManager.getUserToken(), page = page).enqueue(callback)
    }

}
