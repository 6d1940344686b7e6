/*
 * Displays one car order, fetched by the order code passed in the launching intent, and closes at
 * once when that code is missing or empty. onCreate sets up the list and buttons, then loadData
 * requests the order with the stored user token. orderCallback stores the result in order, feeds
 * the adapter and calls loadFestivalProgress to fill the price bar. order stays null until a
 * successful response, so the call button does nothing before then.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.CarOrderAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.PriceDetailDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.CarOrder
import kotlinx.android.synthetic.main.activity_car_order.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CarOrderActivity : BaseActivity() {
    private lateinit var userApi: UserAPIService
    private var orderCode: String? = null
    private lateinit var toastDialog: HomeInnToastDialog
    private lateinit var adapter: CarOrderAdapter
    private var order: CarOrder? = null
    private lateinit var priceDialog: PriceDetailDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_car_order)
        userApi = ApiFactory.create(UserAPIService::class.java,
                DataManager(this), true)
        toastDialog = HomeInnToastDialog(this)
        priceDialog = PriceDetailDialog(this)
        // Finishing and returning here leaves adapter uninitialised and sends no request, so
        // loadData only runs once orderCode is set.
        if (!intent.getStringExtra("order_code").isNullOrEmpty()) {
            orderCode = intent.getStringExtra("order_code")
        } else {
            finish()
            return
        }
        adapter = CarOrderAdapter(this)
        detail_rv.layoutManager = LinearLayoutManager(this)
        detail_rv.setPullLoadMoreEnable(false)
        detail_rv.setPullRefreshEnable(false)
        detail_rv.setHeaderBackgroundColor(ResourcesCompat.getColor(resources, R.color.gray_bg_color, theme))
        detail_rv.adapter = adapter
        loadData()
        txt_title.text = getString(R.string.label_car_detail)
        back_btn.setOnClickListener { onBackPressed() }
        call_text.setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            // If the order has not loaded yet, the labelled return leaves the listener without
            // starting the dialer; otherwise the dialer opens with the order's tel number.
            intent.data = Uri.parse("tel:" + (order?.tel ?: return@setOnClickListener))
            startActivity(intent)
        }
    }

    // Shows the order price and either the pay button or the order status
    private fun loadFestivalProgress() {
        // Runs only after orderCallback has set order; while order is still null, nothing in the
        // price bar changes.
        order?.let {
            // A null or empty total_price is shown as 0元 rather than left blank.
            order_price_text.text = if (it.total_price.isNullOrEmpty()) "0元" else it.total_price
            price_detail_tag.setOnClickListener {
                priceDialog.setCarOrder(order!!)
                priceDialog.show()
            }

            // The pay button appears only when pay_service exists and its url is non-empty; a
            // service with an empty url falls through to showing the status text.
            if (it.pay_service != null && it.pay_service?.url != null && it.pay_service?.url?.isNotEmpty()!!) {
                commit_order_btn.visibility = View.VISIBLE
                order_status_text.visibility = View.GONE
                commit_order_btn.text = order!!.pay_service!!.name
                commit_order_btn.setOnClickListener {
                    val intent = Intent(this, WebViewActivity::class.java)
                    intent.putExtra("url_data", order!!.pay_service!!.url)
                    startActivity(intent)
                }
            } else {
                commit_order_btn.visibility = View.GONE
                order_status_text.visibility = View.VISIBLE
                order_status_text.text = order!!.status
            }
        }
    }


    /**
     * Shows progress, then sends the request asynchronously; orderCode!! relies on onCreate having
     * returned early when the extra was missing.
     */
    override fun loadData() {
        showStatus(STATUS_PROGRESS)
        userApi.getAirportTpOrderDetail(DataManager(this).userToken(), orderCode!!)
                .enqueue(orderCallback)
    }

    private val orderCallback = object : Callback<ApiResponse<CarOrder>> {
        override fun onFailure(call: Call<ApiResponse<CarOrder>>, t: Throwable) {
            showStatus(STATUS_ERROR_NETWORK)
        }

        override fun onResponse(call: Call<ApiResponse<CarOrder>>, response: Response<ApiResponse<CarOrder>>) {
            // The progress state is cleared on any HTTP response, and the error branches below
            // replace it with an error state.
            showStatus(STATUS_DONE)
            if (response.isSuccessful) {
                // A result_code of 0 marks success; any other code shows the server's result text
                // with the no-data icon.
                if (response.body()?.result_code == 0) {
                    // data is forced non-null, so a success response without data throws here
                    // before the adapter is touched.
                    order = response.body()?.data!!
                    adapter.setData(response.body()?.data!!)
                    loadFestivalProgress()
                } else {
                    showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon,
                            response.body()?.result, 0)
                }
            } else {
                showStatus(STATUS_ERROR_NETWORK)
            }
        }

    }

}
