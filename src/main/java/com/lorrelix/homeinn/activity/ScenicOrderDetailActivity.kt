/*
 * Shows the details of one scenic order, looked up by the "order_code" passed in the launching
 * intent. onCreate checks that code, sets up the list and dialogs, then calls loadData, which
 * sends the request with the stored token. orderCallback receives the reply. On success it stores
 * the order in scenicOrder, hands it to the adapter and calls loadFestivalProgress to fill the
 * price and action footer. The click handlers read scenicOrder when tapped, so they only act once
 * an order has arrived.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.ScenicOrder2
import com.lorrelix.homeinn.adapter.OrderDetailAdapter2
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.PriceDetailDialog

import kotlinx.android.synthetic.main.activity_scenic_order_detail.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ScenicOrderDetailActivity : BaseActivity() {
    private lateinit var dataManager: DataManager
    private lateinit var userApi: UserAPIService
    /**
     * This is set in onCreate before loadData runs, and loadData relies on it being non-null.
     */
    private var orderCode: String? = null
    /**
     * This stays null until a response with result_code 0 arrives, so the dial button does nothing
     * before then.
     */
    private var scenicOrder: ScenicOrder2? = null
    private var toastDialog: HomeInnToastDialog? = null
    private lateinit var adapter: OrderDetailAdapter2
    private lateinit var priceDialog: PriceDetailDialog

    private val orderCallback = object : Callback<ApiResponse<ScenicOrder2>> {
        override fun onFailure(call: Call<ApiResponse<ScenicOrder2>>, t: Throwable) {

            showStatus(STATUS_ERROR_NETWORK)
        }

        override fun onResponse(call: Call<ApiResponse<ScenicOrder2>>, response: Response<ApiResponse<ScenicOrder2>>) {
            // Done is shown first so the progress state clears on every reply, and the branches
            // below may replace it with an error status.
            showStatus(STATUS_DONE)
            if (response.isSuccessful) {
                // A result_code of 0 means success. Any other code shows the body's result text as
                // a server error, while a non-2xx HTTP reply is treated like a network failure.
                if (response.body()?.result_code == 0) {
                    scenicOrder = response.body()?.data!!
                    adapter.setData(response.body()?.data!!)
                    loadFestivalProgress()
                } else {
                    showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, response.body()?.result, 0)
                }
            } else {
                showStatus(STATUS_ERROR_NETWORK)
            }
        }

    }
    private fun loadFestivalProgress() {
        // This returns early while no order is loaded, so none of the footer views are touched.
        if(scenicOrder==null){
            return
        }
        // A null or empty price is shown as "0".
        order_price_text.text = if (scenicOrder!!.price.isNullOrEmpty()) "0" else scenicOrder!!.price
        price_detail_tag.setOnClickListener {
            priceDialog.setScenicOrder(scenicOrder!!)
            priceDialog.show()
        }
        // The pay button appears only when pay_service has a non-empty url. If the url is null or
        // empty, the else branch hides the button and shows the order status text instead.
        if(scenicOrder!!.pay_service!=null && scenicOrder!!.pay_service!!.url!=null && scenicOrder!!.pay_service!!.url!!.isNotEmpty()) {
            commit_order_btn.visibility = View.VISIBLE
            order_status_text.visibility = View.GONE
            commit_order_btn.text = scenicOrder!!.pay_service!!.name
            commit_order_btn.setOnClickListener {
                var  intent =  Intent(this@ScenicOrderDetailActivity, WebViewActivity::class.java)
                intent.putExtra("url_data", scenicOrder!!.pay_service!!.url)
                startActivity(intent)
            }

        }else{
            commit_order_btn.visibility = View.GONE
            order_status_text.visibility = View.VISIBLE
            order_status_text.text = scenicOrder!!.status
        }

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scenic_order_detail)
        dataManager = DataManager(this)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)

        toastDialog = HomeInnToastDialog(this)
        priceDialog = PriceDetailDialog(this)

        // Without a non-empty code there is nothing to fetch, so the screen closes and the setup
        // below is skipped.
        if (!intent.getStringExtra("order_code").isNullOrEmpty()) {
            orderCode = intent.getStringExtra("order_code")
        } else {
            finish()
            return
        }
        adapter = OrderDetailAdapter2(this)
        detail_rv.layoutManager = LinearLayoutManager(this)
        // Both pull gestures are turned off because the list shows a single order that is loaded
        // once.
        detail_rv.setPullLoadMoreEnable(false)
        detail_rv.setPullRefreshEnable(false)
        detail_rv.setHeaderBackgroundColor(ResourcesCompat.getColor(this.resources, R.color.gray_bg_color, this.theme))
        detail_rv.adapter = adapter
        loadData()
        txt_title.text = "订单详情"
        back_btn.setOnClickListener { onBackPressed() }
        call_text.setOnClickListener {
            val order = scenicOrder ?: return@setOnClickListener
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:" + order.tel)
            startActivity(intent)
        }

    }

    override fun loadData() {
        // The progress status stays until orderCallback replaces it with a done or error status.
        showStatus(STATUS_PROGRESS)
        userApi.getScenicOrderDetail(dataManager.token, orderCode!!).enqueue(orderCallback)
    }

}
