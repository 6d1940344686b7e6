/*
 * Shows one travel strategy's detail in a list and lets the user add it to their trips from a
 * chosen start date. onCreate reads the strategy id from the launching intent and sets up the
 * adapter and the date dialog. It then calls loadData, whose request is answered in
 * strategyCallback, which fills the list and the counts. The dialog's done button posts the
 * strategy with the picked date, and addCallback then opens the success screen and closes this
 * one. Both requests send strategyId, and the name passed on after adding comes from strategyData.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.DisplayMetrics
import android.view.View

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.AddTravel
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.StrategyDetail
import com.lorrelix.homeinn.adapter.StrategyDetailAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.TravelAPIService
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.SingleDateDialog

import kotlinx.android.synthetic.main.activity_strategy_detail.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StrategyDetailActivity : BaseActivity() {

    private lateinit var strategyDetailAdapter: StrategyDetailAdapter
    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var toast: HomeInnToastDialog
    private lateinit var travelApi: TravelAPIService
    private lateinit var dateChoiceDialog: SingleDateDialog
    private lateinit var dataManager: DataManager
    /**
     * Holds a default instance until strategyCallback stores a successful result; addCallback
     * reads its name from here.
     */
    private var strategyData = StrategyDetail()
    /**
     * Stays empty when the intent carries no usable id, and loadData still sends whatever this
     * holds.
     */
    private var strategyId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_strategy_detail)
        dataManager = DataManager(this)
        travelApi = ApiFactory.create(TravelAPIService::class.java, dataManager, true)
        progressDialog = HomeInnProgressDialog(this)
        toast = HomeInnToastDialog(this)
        // Router links pass the strategy id under a different extra key
        val id: String? = if (intent.hasExtra("from_router") && intent.getBooleanExtra("from_router", false)) {
            intent.getStringExtra("strategyid")
        } else {
            intent.getStringExtra("id")
        }
        // Null and empty ids are treated alike; the lambda given to the toast calls onBackPressed.
        if (id == null || id.isEmpty()) {
            toast.show("信息错误") {
                onBackPressed()
            }
        } else {
            strategyId = id
        }
        back_btn.setOnClickListener { onBackPressed() }

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        strategyDetailAdapter = StrategyDetailAdapter(this, displayMetrics)
                .setOnRoomClick {
                    val roomInfoIntent = Intent(this, HotelRoomActivity::class.java)
                    roomInfoIntent.putExtra("hotel_code", it.code)
                    roomInfoIntent.putExtra("hotel_name", it.name)
                    startActivity(roomInfoIntent)
                }
                .setOnMapClick {
                    val intent= Intent(this, MapActivity::class.java)
                    intent.putExtra("lat", it.bj.lat)
                    intent.putExtra("lng", it.bj.lng)
                    intent.putExtra("hotel_name", it.bj.name)
                    intent.putExtra("hotel_address", it.bj.address)
                    intent.putExtra("visibility_near", false)
                    startActivity(intent)
                }
        // Pull-to-refresh and load-more are both off, so the list is filled only by loadData.
        strategy_rv.setPullRefreshEnable(false)
        strategy_rv.setPullLoadMoreEnable(false)
        strategy_rv.setLayoutManager(LinearLayoutManager(this))
        strategy_rv.setAdapter(strategyDetailAdapter)

        loadData()
        // The dialog is read only by the click handler and addCallback, which both run after
        // onCreate returns.
        dateChoiceDialog = SingleDateDialog(this)
        dateChoiceDialog.setDateTitle(R.string.label_strategy_date_choice)

        add_travel_btn.setOnClickListener {
            Analytics.logEvent("travl_intelligent_list_add")
            dateChoiceDialog.show()
        }
        dateChoiceDialog.setDoneButton {
            progressDialog.show()
            dateChoiceDialog.dismiss()
            // When a user is stored, a null level is sent as "0" and null tags as ""; with no
            // user, the map goes out empty.
            val hashMap = HashMap<String, String>()
            if (dataManager.getUserInfo() != null) {
                hashMap["account_level"] = (dataManager.getUserInfo()?.account_level ?: 0).toString()
                hashMap["tags"] = dataManager.getUserInfo()?.tags ?: ""
            }
            travelApi.postStrategies(dataManager.getToken(), 1, dateChoiceDialog.getDate(), strategyId, hashMap)
                    .enqueue(addCallback)
        }
    }

    override fun loadData() {
        showStatus(STATUS_PROGRESS)
        strategy_rv.visibility = View.GONE
        // Unlike the add request, a missing user or level gives an empty string here; a level of 3
        // is sent as "3".
        val accountLevel = (dataManager.getUserInfo()?.account_level ?:"").toString()
        travelApi.getStrategyDetail(strategyId, accountLevel).enqueue(strategyCallback)
    }

    private var strategyCallback = object : Callback<ApiResponse<StrategyDetail>> {
        override fun onFailure(call: Call<ApiResponse<StrategyDetail>>, t: Throwable) {
            strategy_rv.visibility = View.GONE
            showStatus(STATUS_ERROR_NETWORK)
        }

        override fun onResponse(call: Call<ApiResponse<StrategyDetail>>, response: Response<ApiResponse<StrategyDetail>>?) {
            // The progress status is cleared and the list shown before the response is checked,
            // and the error branches then replace that status.
            showStatus(STATUS_DONE)
            strategy_rv.visibility = View.VISIBLE
            if (response != null && response.isSuccessful){
                // A result code of 0 counts as success, and any other code shows the no-strategy
                // placeholder; body and data are asserted non-null.
                if (response.body()!!.result_code == 0) {
                    strategyData = response.body()!!.data!!
                    strategyDetailAdapter.setData(strategyData)
                    // The place count comes from the adapter after setData, and the day count
                    // comes from the loaded detail.
                    poi_text.text = "${strategyDetailAdapter.count()}个"
                    date_text.text = "${strategyData.days}天"
                } else {
                    showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, getString(R.string.label_no_strategy), 0)
                }
            } else {
                showStatus(STATUS_ERROR_NETWORK)
            }

        }

    }
    private var addCallback = object : Callback<ApiResponse<AddTravel>> {
        override fun onFailure(call: Call<ApiResponse<AddTravel>>, t: Throwable) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<AddTravel>>, response: Response<ApiResponse<AddTravel>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                if (response.body()!!.result_code == 0) {
                    // The success screen gets the date still held by the dialog, the strategy name
                    // and the returned AddTravel; finish then removes this screen from the back
                    // stack.
                    val intent = Intent(this@StrategyDetailActivity, AddTravelSuccessActivity::class.java)
                    intent.putExtra("startDate", dateChoiceDialog.getDate())
                    intent.putExtra("name", strategyData.name)
                    intent.putExtra("addTravel", response.body()!!.data)
                    startActivity(intent)
                    finish()
                } else {
                    // For a non-zero code, the server's own result text is shown.
                    toast.show(response.body()?.result)
                }
            } else {
                toast.show(R.string.label_api_no_response)
            }
        }
    }

}
