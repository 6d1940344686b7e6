/*
 * Shows the hotels for one scenic spot, whose id comes from the launching intent under "id".
 * onCreate checks the id, builds the list and adapter, and then calls loadData. loadData sends the
 * request with optional account fields, and the callback fills the adapter or shows an error
 * status. Tapping a hotel opens HotelRoomActivity with that hotel's code and name.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.DisplayMetrics
import android.view.View

import com.google.gson.JsonObject
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.adapter.ScenicHotelAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.TravelAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnToastDialog

import kotlinx.android.synthetic.main.activity_scenic_detail.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ScenicDetailActivity : BaseActivity() {
    private lateinit var toast: HomeInnToastDialog
    private lateinit var dataManager: DataManager
    private lateinit var travelService: TravelAPIService
    private lateinit var adapter: ScenicHotelAdapter
    private var scenicId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before super.onCreate, and both exit paths below end it with
        // activityCreateEndIns, including the early return.
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        toast = HomeInnToastDialog(this)
        dataManager = DataManager(this)
        val id = intent.getStringExtra("id")
        // A missing or empty id shows a toast that goes back when closed, and returns before
        // setContentView, so travelService and adapter are never initialized on this path.
        if (id == null || id.isEmpty()) {
            toast.show("信息错误") {
                onBackPressed()
            }
            NBSAppInstrumentation.activityCreateEndIns()
            return
        }
        scenicId = id
        // The service must exist before loadData runs, because loadData enqueues its request on
        // it.
        travelService = ApiFactory.create(TravelAPIService::class.java, DataManager(this), true)
        setContentView(R.layout.activity_scenic_detail)
        back_btn.setOnClickListener {
            onBackPressed()
        }

        //数据
        val displayMetrics = DisplayMetrics()
        val windowManager = windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        adapter = ScenicHotelAdapter(this, displayMetrics)
                .setOnHotelClickListener { hotel: Hotel ->
                    val hotelInfo = HashMap<String, String>()
                    hotelInfo["brand_code"] = hotel.brand
                    hotelInfo["hotel_code"] = hotel.code
                    hotelInfo["hotel_name"] = hotel.name
                    val intent = Intent(this@ScenicDetailActivity, HotelRoomActivity::class.java)
                    intent.putExtra("hotel_code", hotel.hotel_code)
                    intent.putExtra("hotel_name", hotel.name)
                    startActivity(intent)
                }
        // Pull refresh and load more are both turned off, so the single loadData request fills the
        // whole list.
        detail_rv?.setPullLoadMoreEnable(false)
        detail_rv?.setPullRefreshEnable(false)
        detail_rv?.layoutManager = LinearLayoutManager(this)
        detail_rv?.adapter = adapter

        loadData()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Sets the progress status first; the callback later replaces it with done or an error status.
     */
    override fun loadData() {
        showStatus(STATUS_PROGRESS)
        val accountInfo = HashMap<String, String>()
        if (dataManager.userInfo() != null) {
            // Account fields are sent only when user info exists; a null level becomes "0" and
            // null tags become an empty string.
            accountInfo["account_level"] = (dataManager.userInfo()?.account_level
                    ?: 0).toString()
            accountInfo["tags"] = dataManager.userInfo()?.tags ?: ""
        }
        travelService.getScenicDetail(scenicId, accountInfo).enqueue(callback)
    }

    /**
     * This property is set when the object is constructed, so it already exists when onCreate
     * reaches loadData.
     */
    private val callback = object : Callback<ApiResponse<JsonObject>> {
        override fun onResponse(call: Call<ApiResponse<JsonObject>>?, response: Response<ApiResponse<JsonObject>>?) {
            showStatus(STATUS_DONE)
            // Content needs all four checks to pass; for example, HTTP 200 with result_code 1 goes
            // to the server error branch.
            if (response != null && response.isSuccessful && response.body()?.result_code == 0 && response.body()?.data != null) {
                detail_rv?.visibility = View.VISIBLE
                adapter.setData(response.body()?.data)
            } else {
                detail_rv?.visibility = View.GONE
                if (response == null || !response.isSuccessful) {
                    showStatus(STATUS_ERROR_NETWORK)
                } else {
                    // The server's own result text is shown with the no-data icon.
                    showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, response.body()?.result, 0)
                }
            }
        }

        // A transport failure hides the list and shows the network error status.
        override fun onFailure(call: Call<ApiResponse<JsonObject>>?, t: Throwable?) {
            detail_rv?.visibility = View.GONE
            showStatus(STATUS_ERROR_NETWORK)
        }
    }
}
