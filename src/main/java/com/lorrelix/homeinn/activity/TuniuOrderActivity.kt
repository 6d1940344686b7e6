/*
 * Shows a paged list of the signed-in user's orders of one type, taken from the launching intent,
 * in a pull-to-refresh list backed by an OrderAdapter. loadData and both pull callbacks set page
 * and then call showProgressAnimation, which enqueues one request whose result always goes to
 * orderCallback. The shared fields page and orders carry state between requests: a page-0 response
 * rebuilds the list from scratch, while a later page is appended to orders. A failed or rejected
 * later page steps page back. Tapping an order opens a detail screen, and tapping a link opens a
 * web view.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.an.xrecyclerview.view.XRecyclerView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.util.UserSession
import com.lorrelix.homeinn.adapter.OrderAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.activity.BaseActivity
import com.lorrelix.homeinn.dialog.HomeInnToastDialog as ToastHelper
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Order
import kotlinx.android.synthetic.main.activity_plane_order.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TuniuOrderActivity : BaseActivity() {
    private lateinit var userApi: UserAPIService
    private lateinit var statusController: ToastHelper
    private lateinit var adapter: OrderAdapter

    /**
     * Zero-based page index sent with each request; it is raised before a load-more and lowered
     * again by orderCallback if that page is not accepted.
     */
    private var page: Int = 0
    private var type: String = ""
    /**
     * Orders gathered across pages; the whole array is handed to the adapter after each accepted
     * page.
     */
    private var orders = arrayOf<Order>()
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.CHINA)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plane_order)

        userApi = ApiFactory.create(UserAPIService::class.java)
        statusController = ToastHelper(this)

        // A missing extra becomes an empty string, which is still sent with requests; the title
        // shows the plane label for anything other than "train".
        type = intent.getStringExtra("type") ?: ""

        // The order click passes the same type along, so the detail screen works with the same
        // kind of order as this list.
        adapter = OrderAdapter(this, type) {
            val intent = Intent(this, TuniuOrderDetailActivity::class.java)
            intent.putExtra("order_code", it.order_code)
            intent.putExtra("type", type)
            startActivity(intent)
        }.setOnLinkClick {
            val intent = Intent(this, WebViewActivity::class.java)
            // A token is requested only when redirect_type is exactly "oauth2".
            intent.putExtra("need_token", it.redirect_type == "oauth2")
            intent.putExtra("web_title", it.name)
            intent.putExtra("url_data", it.android_url)
            startActivity(intent)
        }

        // Every pull gesture starts disabled; orderCallback enables them only after a non-empty
        // page arrives.
        order_list?.setPullLoadMoreEnable(false)
        order_list?.setPullRefreshEnable(false)
        order_list?.setSwipeEnable(false)
        order_list.layoutManager = LinearLayoutManager(this)
        order_list?.adapter = adapter
        order_list?.setPullRefreshListener(object : XRecyclerView.b_2 {
            override fun a() {
                // Orders are cleared before page 0 is requested again; the page-0 branch of
                // onResponse clears them as well.
                page = 0
                orders = arrayOf()
                showProgressAnimation()
            }

            override fun b() {
                // The page is raised before the request is sent, so the callback can tell this
                // load-more apart from a first load.
                page++
                showProgressAnimation()
            }

        })
        loadData()
        txt_title.text = if (type == "train") getString(R.string.label_train_title) else getString(R.string.label_plane_title)
        back_btn.setOnClickListener { onBackPressed() }
    }

    override fun onResume() {
        super.onResume()
        // This reloads from page 0 each time the screen returns to the foreground, for example
        // after coming back from the detail screen.
        loadData()
    }

    override fun loadData() {
        // Orders are left as they are here; they are replaced when the page-0 response arrives.
        page = 0
        showStatus(statusLoading())
        showProgressAnimation()
    }

    private fun showProgressAnimation() {
        userApi.getTuniuOrder(UserSession.getUserToken(), type, page).enqueue(orderCallback)
    }


    private val orderCallback = object : Callback<ApiResponse<Array<Order>>> {
        override fun onFailure(call: Call<ApiResponse<Array<Order>>>?, t: Throwable?) {
            showStatus(statusContent())
            order_list?.d()
            order_list?.c()
            // A failed later page rolls page back and shows the orders already loaded, with pulls
            // still enabled. A failed first page shows the error state and turns pulls off.
            if (page > 0) {
                page--
                adapter.setData(orders)
                order_list?.setPullRefreshEnable(true)
                order_list?.setPullLoadMoreEnable(true)
            } else {
                showStatus(statusError())
                order_list?.setPullRefreshEnable(false)
                order_list?.setPullLoadMoreEnable(false)

            }
        }

        override fun onResponse(call: Call<ApiResponse<Array<Order>>>?, response: Response<ApiResponse<Array<Order>>>?) {
            showStatus(statusContent())
            order_list?.d()
            order_list?.c()
            if (page <= 0) {
                orders = arrayOf()
                if (response != null && response.isSuccessful) {
                    val body = response.body()
                    // A null body, a nonzero result_code or null data all count as a server error.
                    // The message is taken from the body's result, or falls back to the no-data
                    // label.
                    if (body == null || body.result_code != 0 || body.data == null) {
                        adapter.setData(null)
                        order_list?.setPullRefreshEnable(false)
                        order_list?.setPullLoadMoreEnable(false)
                        val result = response.body()?.result ?: getString(R.string.label_tuniu_order_no_data)
                        showStatus(statusServerError(), R.drawable.no_data_icon, result, 0)
                    } else {
                        if (body.data!!.isEmpty()) {
                            adapter.setData(null)
                            showStatus(statusEmpty(), R.drawable.no_data_icon, getString(R.string.label_tuniu_order_no_data))
                            order_list?.setPullLoadMoreEnable(false)
                            order_list?.setPullRefreshEnable(false)
                        } else {
                            order_list?.setPullRefreshEnable(true)
                            order_list?.setRefreshTime(timeFormat.format(Date()))
                            // A page with fewer than 10 orders is the last one
                            order_list?.setPullLoadMoreEnable(body.data!!.size >= 10)
                            // Example: page 0 returns 10 orders, so load-more is turned on. Page 1
                            // then returns 4, giving 14 orders in total, and load-more is turned
                            // off.
                            orders += body.data!!
                            adapter.setData(orders)
                        }
                    }
                } else {
                    showStatus(statusError())
                    order_list?.setPullRefreshEnable(false)
                    order_list?.setPullLoadMoreEnable(false)
                    adapter.setData(null)
                }
            } else {
                if (response != null && response.isSuccessful) {
                    val body = response.body()
                    // Only a successful call with result_code 0 and non-null data is appended.
                    // Returning here skips the rollback below.
                    if (body != null && body.result_code == 0 && body.data != null) {
                        order_list?.setPullRefreshEnable(true)
                        order_list?.setRefreshTime(timeFormat.format(Date()))
                        order_list?.setPullLoadMoreEnable(body.data!!.size >= 10)
                        orders += body.data!!
                        adapter.setData(orders)
                        return
                    }
                }
                // Any other result leaves the list and the pull settings unchanged and steps page
                // back, so the next load-more asks for the same page again.
                page--
            }

        }
    }
}
