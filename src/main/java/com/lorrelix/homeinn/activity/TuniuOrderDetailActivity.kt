/*
 * Shows one train or plane order fetched from the server. onCreate reads the order code and type
 * from the launch Intent, using different extra keys for router launches. It then builds the list
 * adapter with that type and calls loadData. loadData shows a progress status and enqueues the
 * detail request. The inner callback stores the returned order, passes it to the adapter and fills
 * the price, price-detail and status views, or else shows a server or network error status.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import android.widget.ImageView
import android.widget.TextView

import com.an.xrecyclerview.view.XRecyclerView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.TuniuOrder2
import com.lorrelix.homeinn.adapter.OrderDetailAdapter3
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.util.ActivityHelper
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.PriceDetailDialog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TuniuOrderDetailActivity : BaseActivity() {
    private lateinit var dataManager: DataManager
    private lateinit var userApi: UserAPIService
    private lateinit var toast: HomeInnToastDialog
    private lateinit var adapter: OrderDetailAdapter3
    private lateinit var priceDialog: PriceDetailDialog
    private var orderCode: String? = null
    private var orderType = ""
    /**
     * Null until a successful response, and loadFestivalProgress does nothing while it is null.
     */
    private var order: TuniuOrder2? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tuniu_order_detail)
        dataManager = DataManager(this)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)

        toast = HomeInnToastDialog(this)
        priceDialog = PriceDetailDialog(this)
        // A router launch needs both the flag and a true value. It reads the "ordercode" and
        // "ordertype" keys, and a missing type becomes "". Other launches read "order_code" and
        // "type".
        if (intent!!.hasExtra("from_router") && intent.getBooleanExtra("from_router", false)) {
            orderCode = intent.getStringExtra("ordercode")
            orderType = intent.getStringExtra("ordertype") ?: ""
            //通知其他页面跳转处理
            ActivityHelper.handleRouterLaunch(this)
        } else {
            orderCode = intent.getStringExtra("order_code")
            orderType = intent.getStringExtra("type")
        }

        // The adapter receives the type when it is built, so orderType must be settled before this
        // line.
        adapter = OrderDetailAdapter3(this, orderType)
        findViewById<XRecyclerView>(R.id.detail_rv).layoutManager = LinearLayoutManager(this)
        // With both pull gestures off, the list only changes through loadData.
        findViewById<XRecyclerView>(R.id.detail_rv).setPullLoadMoreEnable(false)
        findViewById<XRecyclerView>(R.id.detail_rv).setPullRefreshEnable(false)
        findViewById<XRecyclerView>(R.id.detail_rv).setHeaderBackgroundColor(ResourcesCompat.getColor(resources, R.color.gray_bg_color, theme))
        findViewById<XRecyclerView>(R.id.detail_rv).adapter = adapter

        loadData()
        // Only "train" selects the train title; any other value, including "", shows the plane
        // title.
        findViewById<TextView>(R.id.txt_title).text = if (orderType == "train") getString(R.string.label_train_detail) else getString(R.string.label_plane_detail)
        findViewById<ImageView>(R.id.back_btn).setOnClickListener {
            onBackPressed()
        }


    }

    override fun loadData() {
        // loading status
        showStatus(STATUS_PROGRESS)
        // orderCode!! throws if neither launch path supplied an order code.
        userApi.getTuniuOrderDetail(orderCode!!, dataManager.getToken(), orderType).enqueue(callback)
    }

    private fun loadFestivalProgress() {
        if (order == null) {
            return
        }
        // A null or empty price shows as "0".
        findViewById<TextView>(R.id.order_price_text).text = if (!order!!.price.isNullOrEmpty()) order!!.price else "0"
        findViewById<TextView>(R.id.price_detail_tag).setOnClickListener {
            // The dialog receives the current order at click time. Because the listener is set
            // again on every successful load, it always uses the latest order.
            priceDialog.setTuniuOrder(order!!)
            priceDialog.show()
        }
        findViewById<TextView>(R.id.order_status_text).text = order!!.order_status

    }

    private inner class OrderDetailCallback : Callback<ApiResponse<TuniuOrder2>> {
        override fun onResponse(call: Call<ApiResponse<TuniuOrder2>>?, response: Response<ApiResponse<TuniuOrder2>>?) {
            // Progress is cleared first; the error branches below then replace it with their own
            // status.
            showStatus(STATUS_DONE)
            if (response != null && response.isSuccessful) {
                val body = response.body()
                // Only result_code 0 counts as success. Any other code, or a null body, shows the
                // no-data icon with the server's result text.
                if (body != null && body.result_code == 0) {
                    // body.data!! throws if a success response carries no data.
                    order = body.data!!
                    adapter.setOrder(order!!)
                    loadFestivalProgress()
                } else {
                    // empty data status
                    showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, body?.result, 0)
                }
            } else {
                // load failed status
                showStatus(STATUS_ERROR_NETWORK)
            }
        }

        override fun onFailure(call: Call<ApiResponse<TuniuOrder2>>?, t: Throwable?) {
            showStatus(STATUS_ERROR_NETWORK)
        }
    }

    /**
     * A single inner callback is reused by every loadData call; each response writes into this
     * activity's fields.
     */
    private val callback = OrderDetailCallback()
}
