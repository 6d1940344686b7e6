/*
 * Shows a paged list of cities from TravelAPIService and, on a tap, either returns the chosen city
 * to the caller or opens StrategyListActivity, depending on the int extra "type". loadData runs on
 * every onResume, resets page to 0 and fetches. The list listener's b callback increments page and
 * fetches the next page. Both requests share cityCallback, which reads the field page to decide
 * whether a response replaces the list or is appended to cities, so page must be set before each
 * enqueue.
 */
package com.lorrelix.homeinn.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.DisplayMetrics
import com.an.xrecyclerview.view.XRecyclerView
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.Statistics
import com.lorrelix.homeinn.adapter.CityAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.TravelAPIService
import com.lorrelix.homeinn.activity.BaseActivity
import com.lorrelix.homeinn.dialog.HomeInnToastDialog as ToastHelper
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.City
import kotlinx.android.synthetic.main.activity_strategy_city.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StrategyCityActivity : BaseActivity() {
    private lateinit var travelApi: TravelAPIService
    private lateinit var adapter: CityAdapter
    private lateinit var toastHelper: ToastHelper
    /**
     * 0 means pick-and-return mode; any other value opens the strategy list for the tapped city.
     */
    private var type = 0
    /**
     * Zero-based page index shared between the request code and cityCallback.
     */
    private var page = 0
    /**
     * Cities gathered across all loaded pages; the whole array is handed to the adapter after each
     * change.
     */
    private var cities: Array<City> = emptyArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        type = intent.getIntExtra("type", 0)
        setContentView(R.layout.activity_strategy_city)
        travelApi = ApiFactory.create(TravelAPIService::class.java)
        val context: Context = this
        toastHelper = ToastHelper(context)
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        // The adapter gets the screen width in pixels and a tap handler that reads type at tap
        // time.
        adapter = CityAdapter(context, metrics.widthPixels, { city ->
            if (type == 0) {
                Statistics.onEvent("travl_intelligent_city", mapOf(
                        Pair("city_id", city.code),
                        Pair("city_name", city.name)))
                val data = Intent()
                data.putExtra("city_code", city.code)
                data.putExtra("city_name", city.name)
                // The caller receives city_code and city_name with RESULT_OK, then this screen
                // closes.
                setResult(RESULT_OK, data)
                onBackPressed()
            } else {
                Statistics.onEvent("travl_intelligent_list")
                val intent = Intent(this@StrategyCityActivity, StrategyListActivity::class.java)
                intent.putExtra("city_code", city.code)
                startActivity(intent)
                onBackPressed()
            }
        })
        // Both pulls stay off until a first page arrives with data, which turns them on.
        strategy_rv?.setPullLoadMoreEnable(false)
        strategy_rv?.setPullRefreshEnable(false)
        strategy_rv.setLayoutManager(LinearLayoutManager(context))
        strategy_rv?.setAdapter(adapter)
        strategy_rv.setPullRefreshListener(object : XRecyclerView.b_2 {
            override fun a() {}
            // After the first page, page goes from 0 to 1, so page 1 is requested and its response
            // is appended.
            override fun b() {
                ++page
                travelApi.getStrategyCities(page).enqueue(cityCallback)
            }
        })
    }

    override fun loadData() {
        showStatus(statusLoading())
        page = 0
        travelApi.getStrategyCities(page).enqueue(cityCallback)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        // Every resume reloads from page 0, so pages appended earlier are replaced by the first
        // page again.
        loadData()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    private val cityCallback: Callback<ApiResponse<Array<City>>> = object : Callback<ApiResponse<Array<City>>> {
        override fun onResponse(call: Call<ApiResponse<Array<City>>>?, response: Response<ApiResponse<Array<City>>>?) {
            showStatus(statusNormal)
            strategy_rv?.d()
            strategy_rv?.c()
            // The first page replaces the list, later pages are appended
            if (page <= 0) {
                // The list is cleared before the response is checked, so every failure path below
                // leaves it empty.
                cities = emptyArray()
                if (response != null && response.isSuccessful) {
                    if (response.body()?.result_code == 0 && response.body()?.data != null) {
                        val body = response.body()?.data
                        // Empty data shows the empty status with the server's result text, or the
                        // fallback string if that is null.
                        if (body!!.isEmpty()) {
                            adapter.setData(null)
                            val result = response.body()?.result ?: getString(R.string.label_order_no_data)
                            showStatus(statusEmpty(), R.drawable.no_data_icon, result)
                            strategy_rv?.setPullLoadMoreEnable(false)
                            return
                        }
                        strategy_rv?.setPullRefreshEnable(true)
                        // A full page of 10 means more may follow
                        strategy_rv?.setPullLoadMoreEnable(body.size >= 10)
                        cities += body
                        adapter.setData(cities)
                        return
                    }
                    adapter.setData(null)
                    strategy_rv?.setPullLoadMoreEnable(false)
                    val result = response.body()?.result ?: getString(R.string.label_order_no_data)
                    // A non-zero result_code or null data is shown as an error status with the
                    // same message fallback.
                    showStatus(statusError(), R.drawable.no_data_icon, result, 0)
                } else {
                    showStatus(statusNetworkError())
                    strategy_rv?.setPullLoadMoreEnable(false)
                    adapter.setData(null)
                }
            } else if (response != null && response.isSuccessful && response.body()?.result_code == 0 && response.body()?.data != null) {
                val body = response.body()?.data
                // For example, 7 cities turns load-more off, while 10 leaves it on.
                strategy_rv?.setPullLoadMoreEnable(body!!.size >= 10)
                cities += body!!
                adapter.setData(cities)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Array<City>>>?, t: Throwable?) {
            strategy_rv?.d()
            strategy_rv?.c()
            // If page 2 fails, page steps back to 1, so the next b call asks for page 2 again
            // while the loaded list stays visible.
            if (page > 0) {
                --page
                adapter.setData(cities)
                strategy_rv?.setPullRefreshEnable(true)
                strategy_rv?.setPullLoadMoreEnable(true)
            } else {
                // A failed first page shows the network error and turns off both pulls.
                showStatus(statusNetworkError())
                strategy_rv?.setPullRefreshEnable(false)
                strategy_rv?.setPullLoadMoreEnable(false)
            }
        }
    }
}
