/*
 * Shows a user's store orders in two paged lists, chosen by the two tabs, and fetches each page
 * with the user's token through OrderAPIService. Every request enqueues one of two identical
 * callbacks. Those callbacks send an HTTP response to handleResponse and a failed call to
 * loadFestivalProgress. Both handlers read orderType, the page counter for that type and the
 * accumulated orders array. Every path that starts a request sets loading and disables both tabs
 * first, and only the two handlers clear the flag, re-enable the tabs and write the page counter
 * back.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.an.xrecyclerview.view.XRecyclerView
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.OrderAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Order
import com.lorrelix.homeinn.util.Utils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.activity_store_order.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StoreOrderActivity : BaseActivity() {
    /**
     * Set in onCreate before any request is enqueued, because the callbacks and both handlers use
     * them.
     */
    private lateinit var orderApi: OrderAPIService
    private lateinit var toastDialog: HomeInnToastDialog
    private lateinit var adapter: OrderAdapter
    private lateinit var dataManager: DataManager
    /**
     * Formats the refresh time shown on the list each time a first page is displayed.
     */
    private val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.CHINA)

    /**
     * Zero-based page indexes, one per list type. A load-more request raises the index first, and
     * the handlers lower it again when that page brings nothing, so the index always names the
     * last page actually shown.
     */
    private var youxuanPage = 0
    private var scorePage = 0
    /**
     * Guards the tab switch and onResume so a second request cannot start while one is in flight.
     */
    private var loading = false
    /**
     * Both handlers read this when the response arrives, so it must not change during a request;
     * the loading guard and the disabled tabs keep it fixed.
     */
    private var orderType = TYPE_YOU
    /**
     * Orders shown for the current type. The tab, refresh and resume paths empty it before asking
     * for page 0, and later pages are appended to it.
     */
    private var orders = arrayOf<Order>()

    /**
     * Both callbacks behave the same way; they are kept as separate objects, one for each list
     * type.
     */
    private var youxuanCallback = object : Callback<ApiResponse<Array<Order>>> {
        override fun onResponse(call: Call<ApiResponse<Array<Order>>>?, response: Response<ApiResponse<Array<Order>>>?) {
            handleResponse(response)
        }

        override fun onFailure(call: Call<ApiResponse<Array<Order>>>?, t: Throwable?) {
            t?.printStackTrace()
            loadFestivalProgress()
        }
    }
    private var scoreCallback = object : Callback<ApiResponse<Array<Order>>> {
        override fun onResponse(call: Call<ApiResponse<Array<Order>>>?, response: Response<ApiResponse<Array<Order>>>?) {
            handleResponse(response)
        }

        override fun onFailure(call: Call<ApiResponse<Array<Order>>>?, t: Throwable?) {
            t?.printStackTrace()
            loadFestivalProgress()

        }

    }

    companion object {
        const val TYPE_SCORE = "score"
        const val TYPE_YOU = "youxuan"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_order)
        dataManager = DataManager(this)
        orderApi = ApiFactory.create(OrderAPIService::class.java, dataManager, true)
        toastDialog = HomeInnToastDialog(this)
        // A tapped order opens WebViewActivity at its android_url, and a token is requested only
        // when redirect_type is "oauth2".
        adapter = OrderAdapter(this, { order: Order ->
            Analytics.logEvent("user_mallorder_list")
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("url_data", order.url.android_url)
            intent.putExtra("web_title", resources.getString(R.string.title_store_order_detail))
            if (!order.url.redirect_type.isNullOrEmpty() && order.url.redirect_type == "oauth2") {
                intent.putExtra("need_token", true)
            }
            startActivity(intent)
        })
        // Ignored while loading. Otherwise it clears the list, resets only the chosen type's page
        // to 0, empties orders and requests that page.
        detail_type_tab.setOnCheckedChangeListener { group, checkedId ->
            if (!loading) {
                loading = true
                content_tab_left.isEnabled = false
                content_tab_right.isEnabled = false
                showStatus(STATUS_PROGRESS)
                order_list.visibility = View.GONE
                adapter.setData(null)
                order_list?.layoutManager?.scrollToPosition(0)
                if (checkedId == R.id.content_tab_left) {
                    Analytics.logEvent("user_mallorder_tab", mapOf("tab_name" to "优选订单"))
                    // The load-more starting state differs by tab; handleResponse later sets it
                    // from the size of the page returned.
                    order_list?.setPullLoadMoreEnable(false)
                    orderType = TYPE_YOU
                    youxuanPage = 0
                    orders = arrayOf()
                    orderApi.getYouxunList(dataManager.getToken(), youxuanPage).enqueue(youxuanCallback)
                } else {
                    Analytics.logEvent("user_mallorder_tab", mapOf("tab_name" to "积分订单"))
                    order_list?.setPullLoadMoreEnable(true)
                    orderType = TYPE_SCORE
                    scorePage = 0
                    orders = arrayOf()
                    orderApi.getScoreList(dataManager.getToken(), scorePage).enqueue(scoreCallback)
                }
                Utils.log("data type check = $orderType check id = $checkedId")
                invalidateOptionsMenu()
            }
        }
        // All list gestures start off; the handlers turn pull-refresh and load-more on once a
        // first page with orders is shown.
        order_list?.setPullLoadMoreEnable(false)
        order_list?.setPullRefreshEnable(false)
        order_list?.setSwipeEnable(false)
        order_list.layoutManager = LinearLayoutManager(this)
        order_list?.adapter = adapter
        order_list?.setPullRefreshListener(object : XRecyclerView.b {
            // 下拉刷新：从第一页重新加载
            override fun a() {
                loading = true
                content_tab_left.isEnabled = false
                content_tab_right.isEnabled = false
                if (orderType == TYPE_SCORE) {
                    // Resetting to page 0 and emptying orders makes the handler treat the reply as
                    // a fresh first page rather than appending to it.
                    scorePage = 0
                    orders = arrayOf()
                    orderApi.getScoreList(dataManager.getToken(), scorePage).enqueue(scoreCallback)
                } else if (orderType == TYPE_YOU) {
                    youxuanPage = 0
                    orders = arrayOf()
                    orderApi.getYouxunList(dataManager.getToken(), youxuanPage).enqueue(youxuanCallback)
                }
            }

            // 上拉加载下一页
            override fun b() {
                loading = true
                content_tab_left.isEnabled = false
                content_tab_right.isEnabled = false
                if (orderType == TYPE_YOU) {
                    // For example, youxuanPage 2 becomes 3 here and drops back to 2 if page 3
                    // fails or comes back empty, so the next pull asks for page 3 again.
                    youxuanPage++
                    orderApi.getYouxunList(dataManager.getToken(), youxuanPage).enqueue(youxuanCallback)
                } else {
                    scorePage ++
                    orderApi.getScoreList(dataManager.getToken(), scorePage).enqueue(scoreCallback)
                }
            }

        })
    }

    /**
     * Unlike the tab, refresh and resume paths, this does not empty orders, so a successful first
     * page is appended to whatever orders already holds.
     */
    override fun loadData() {
        order_list.visibility = View.GONE
        loading = true
        showStatus(STATUS_PROGRESS)
        if (orderType == TYPE_SCORE) {
            scorePage = 0
            orderApi.getScoreList(dataManager.getToken(), scorePage).enqueue(scoreCallback)
        } else if (orderType == TYPE_YOU) {
            youxuanPage = 0
            orderApi.getYouxunList(dataManager.getToken(), youxuanPage).enqueue(youxuanCallback)
        }
    }

    /**
     * Reloads page 0 of the current type each time the activity returns to the front, unless a
     * request is already running.
     */
    override fun onResume() {
        super.onResume()
        if (!loading) {
            showStatus(STATUS_PROGRESS)
            order_list?.visibility = View.GONE
            loading = true
            content_tab_left?.isEnabled = false
            content_tab_right?.isEnabled = false
            order_list?.layoutManager?.scrollToPosition(0)
            adapter.setData(null)
            if (orderType == TYPE_SCORE) {
                scorePage = 0
                orders = arrayOf()
                orderApi.getScoreList(dataManager.getToken(), scorePage).enqueue(scoreCallback)
            } else if (orderType == TYPE_YOU) {
                youxuanPage = 0
                orders = arrayOf()
                orderApi.getYouxunList(dataManager.getToken(), youxuanPage).enqueue(youxuanCallback)
            }
        }
    }

    /**
     * Runs when a request gets no HTTP response. For a first page it keeps any earlier orders on
     * screen and otherwise shows the network error. For a later page it keeps the list visible and
     * steps the page back.
     */
    private fun loadFestivalProgress() {
        var pager = if (orderType == TYPE_YOU) youxuanPage else scorePage

        // 隐藏之前的内容
        order_list?.visibility = View.GONE
        // 移到最顶部
        order_list?.layoutManager?.scrollToPosition(0)
        showStatus(STATUS_DONE)

        // Page 0 and positive pages are handled separately, and a negative value falls to the last
        // branch.
        when (pager) {
            0 -> {
                // 第一页：之前有数据，仍显示；之前没数据，显示错误提示
                if (!orders.isEmpty()) {
                    order_list?.setPullRefreshEnable(true)
                    order_list?.setPullLoadMoreEnable(true)
                    order_list?.setRefreshTime(dateFormat.format(Date()))
                    adapter.setData(orders)
                    order_list?.visibility = View.VISIBLE
                } else {
                    showStatus(STATUS_ERROR_NETWORK)
                    order_list?.setPullRefreshEnable(false)
                    order_list?.setPullLoadMoreEnable(false)
                    adapter.setData(null)
                }
            }
            in 1..Int.MAX_VALUE -> {
                // 上拉翻页，临时展示以前的结果，并Toast提示加载失败
                order_list?.visibility = View.VISIBLE
                toastDialog.show(R.string.label_api_no_response)
                // Undoes the increment made before the request, for example scorePage 3 back to 2.
                pager--
            }
            else -> {
                showStatus(STATUS_ERROR_NETWORK)
            }
        }

        // 提交新的页码
        if (orderType == TYPE_YOU) {
            // Writes the possibly lowered page back into the counter for the type that made the
            // request.
            youxuanPage = pager
        } else {
            scorePage = pager
        }

        // 结束列表的加载与刷新状态
        order_list?.d()
        order_list?.c()
        // Cleared last, so a tab switch or resume can start a new request only after the list
        // state is settled.
        loading = false
        content_tab_left.isEnabled = true
        content_tab_right.isEnabled = true
    }

    /**
     * Handles any HTTP reply. A successful reply is split by page and by result_code, with
     * result_code 0 taken as success. A null or unsuccessful reply falls to the outer else, which
     * works like loadFestivalProgress but shows no toast.
     */
    private fun handleResponse(response: Response<ApiResponse<Array<Order>>>?) {
        var pager = if (orderType == TYPE_YOU) youxuanPage else scorePage

        // 隐藏之前的内容
        order_list?.visibility = View.GONE

        showStatus(STATUS_DONE)

        if (response != null && response.isSuccessful) {
            when ( pager ) {
                0 -> {
                    // Any other result_code skips the data and goes to the branch below, which
                    // keeps earlier orders or shows the empty layout.
                    if ( response.body()!!.result_code == 0 ) {
                        val data:Array<Order>? = response.body()?.data
                        // A success reply with null data throws here instead of reaching the
                        // empty-list handling.
                        if (data == null) throw KotlinNullPointerException()
                        // 无数据, 判断是否有上次保留下来的结果
                        if (data.isEmpty()) {
                            if (orders.isNotEmpty()) {
                                order_list?.setPullRefreshEnable(true)
                                // Load-more is enabled only when the page held at least 10 orders.
                                // A page of 10 enables it and a page of 7 turns it off.
                                order_list?.setPullLoadMoreEnable(response.body()?.data!!.size >= 10)
                                order_list?.setRefreshTime(dateFormat.format(Date()))
                                adapter.setData(orders)
                                order_list?.visibility = View.VISIBLE
                            } else {
                                order_list?.visibility = View.GONE
                                // Both list types share this empty layout and differ only in the
                                // message string.
                                showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, getString(if (orderType == TYPE_SCORE) R.string.label_score_no_data else R.string.label_yx_store_no_data), 8)
                                order_list?.setPullRefreshEnable(false)
                                order_list?.setPullLoadMoreEnable(false)
                                adapter.setData(null)
                            }
                        } else {
                            // 显示上次显示的内容或追加新加载的内容
                            if (orders.isNotEmpty()) {
                                order_list?.setPullRefreshEnable(true)
                                order_list?.setPullLoadMoreEnable(response.body()?.data!!.size >= 10)
                                order_list?.setRefreshTime(dateFormat.format(Date()))
                                // Orders is usually empty at this point, but after loadData it can
                                // still hold earlier orders, and the new page is added after them.
                                orders += response.body()?.data!!

                                adapter.setData(orders)
                                order_list?.visibility = View.VISIBLE
                            } else {
                                order_list?.setPullRefreshEnable(true)
                                order_list?.setPullLoadMoreEnable(response.body()?.data!!.size >= 10)
                                order_list?.setRefreshTime(dateFormat.format(Date()))
                                orders += response.body()?.data!!

                                adapter.setData(orders)
                                order_list?.visibility = View.VISIBLE
                            }
                        }
                    } else {
                        // 没有保留上次显示的内容，设置空布局
                        if (orders.isEmpty()) {
                            showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, getString(if (orderType == TYPE_SCORE) R.string.label_score_no_data else R.string.label_yx_store_no_data), 8)
                            order_list?.setPullRefreshEnable(false)
                            order_list?.setPullLoadMoreEnable(false)
                            adapter.setData(null)
                        } else {
                            order_list?.setPullRefreshEnable(true)
                            // The safe call with a default of 0 keeps this from throwing, because
                            // data may be absent when result_code is non-zero.
                            order_list?.setPullLoadMoreEnable((response.body()?.data?.size ?: 0) >= 10)
                            order_list?.setRefreshTime(dateFormat.format(Date()))

                            adapter.setData(orders)
                            order_list?.visibility = View.VISIBLE
                        }
                    }
                }
                in 1..Int.MAX_VALUE -> {
                    order_list.visibility = View.VISIBLE
                    if (response.body()?.result_code == 0) {
                        // A non-empty page is appended and the whole array is handed to the
                        // adapter. A null or empty page means there are no further pages, so the
                        // page is stepped back and load-more is turned off.
                        if (response.body()?.data != null && response.body()!!.data !=null && response.body()!!.data!!.isNotEmpty()) {
                            orders += response.body()?.data!!

                            Utils.log("add temp size = " + orders.size.toString() )

                            adapter.setData(orders)
                        } else {
                            pager--
                            order_list?.setPullLoadMoreEnable(false)
                        }
                    } else {
                        // A non-zero result code steps the page back and shows the server's result
                        // text as a toast.
                        pager--
                        toastDialog.show(response.body()?.result)
                    }
                }
                else -> {
                    showStatus(STATUS_ERROR_NETWORK)
                }
            }
        } else {
            when ( pager ) {
                0 -> {
                    if (orders.isNotEmpty()) {
                        order_list.setPullRefreshEnable(true)
                        order_list.setRefreshTime(dateFormat.format(Date()))
                        adapter.setData(orders)
                        order_list?.visibility = View.VISIBLE
                    } else {
                        showStatus(STATUS_ERROR_NETWORK)
                        order_list?.setPullRefreshEnable(false)
                        adapter.setData(null)
                    }
                }
                in 1..Int.MAX_VALUE -> {
                    order_list.visibility = View.VISIBLE
                    // Here a later page failed at the HTTP level: the orders already shown stay
                    // and the page is rolled back.
                    pager-- // 仍然去掉刚才加上的
                }
                else -> {
                    showStatus(STATUS_ERROR_NETWORK)
                }
            }
        }

        // 提交新的页码
        if (orderType == TYPE_YOU) {
            // Written back only after every branch has run, so the decrements above take effect.
            youxuanPage = pager
        } else {
            scorePage = pager
        }

        // 结束列表的加载与刷新状态
        order_list?.d()
        order_list?.c()
        // Re-enabling the tabs only here matches the disabling done before each request.
        loading = false
        content_tab_left?.isEnabled = true
        content_tab_right?.isEnabled = true
    }
}
