/*
 * Shows a paged list of scenic cities fetched through a Retrofit service, and returns the city the
 * user taps to the calling activity as a RESULT_OK intent with its code and name. Each resume
 * resets the page to 0 and loads the first page. The list listener's b() increments pageIndex and
 * requests the next page. Both requests report to one shared callback, which reads pageIndex to
 * decide whether to replace or append the shared cities array.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.DisplayMetrics
import com.an.xrecyclerview.view.XRecyclerView
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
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

class ScenicCityActivity : BaseActivity() {
    private lateinit var adapter: CityAdapter
    /**
     * Page most recently requested; 0 means the first page, and the callback treats any value
     * above 0 as an append.
     */
    private var pageIndex = 0
    private lateinit var travelApi: TravelAPIService
    /**
     * Holds every city loaded so far across pages; the adapter is always handed this whole array.
     */
    private var cities: Array<City> = arrayOf()
    private lateinit var helper: ToastHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_strategy_city)
        travelApi = ApiFactory.create(TravelAPIService::class.java)
        helper = ToastHelper(this)

        // The default display's width in pixels is passed to the adapter.
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        var W = dm.widthPixels
        // On a tap, the city's code and name are set as the result before onBackPressed, so the
        // caller receives them.
        adapter = CityAdapter(this, W) {
            var intent = Intent()
            intent.putExtra("city_code", it.code)
            intent.putExtra("city_name", it.name)
            setResult(Activity.RESULT_OK, intent)
            this.onBackPressed()
        }

        // Both pull features start disabled; a non-empty first page turns refresh on and may turn
        // load-more on.
        strategy_rv?.setPullLoadMoreEnable(false)
        strategy_rv?.setPullRefreshEnable(false)
        strategy_rv.setLayoutManager(LinearLayoutManager(this))
        strategy_rv?.setAdapter(adapter)
        strategy_rv.setPullRefreshListener(object : XRecyclerView.b_2 {

            override fun a() {
            }

            // Requests the next page of cities
            override fun b() {
                pageIndex++
                travelApi.getScenicCities(pageIndex).enqueue(cityCallback)
            }

        })
    }

    /**
     * Serves both first-page and next-page requests, so pageIndex at response time selects the
     * branch.
     */
    private var cityCallback = object : Callback<ApiResponse<Array<City>>> {

        override fun onResponse(call: Call<ApiResponse<Array<City>>>?, response: Response<ApiResponse<Array<City>>>?) {
            showStatus(statusContent())
            strategy_rv?.d()
            strategy_rv?.c()
            if (pageIndex > 0) {
                // Later pages are appended to the cities already shown
                if (response != null && response.isSuccessful && response.body()?.result_code == 0 && response.body()?.data != null) {
                    // Load-more stays on only for a full page: 10 items keeps it on, while 7 marks
                    // the last page and turns it off.
                    strategy_rv?.setPullLoadMoreEnable(response.body()?.data!!.size >= 10)
                    cities += response.body()?.data!!
                    adapter.setCities(cities)
                }
            } else {
                // Clearing first means a reload on resume replaces the list instead of duplicating
                // it.
                cities = arrayOf()
                if (response != null && response.isSuccessful) {
                    if (response.body()?.result_code == 0 && response.body()?.data != null) {
                        if (!response.body()?.data!!.isEmpty()) {
                            strategy_rv?.setPullRefreshEnable(true)
                            strategy_rv?.setPullLoadMoreEnable(response.body()?.data!!.size >= 10)
                            cities += response.body()?.data!!
                            adapter.setCities(cities)
                        } else {
                            // An empty first page shows the server's result message, or the
                            // fallback string if there is none.
                            adapter.setCities(null)
                            showStatus(statusEmpty(), R.drawable.no_data_icon, response.body()?.result ?: getString(R.string.label_order_no_data))
                            strategy_rv?.setPullLoadMoreEnable(false)
                        }
                    } else {
                        // A nonzero result_code or null data counts as failed, not empty.
                        adapter.setCities(null)
                        strategy_rv?.setPullLoadMoreEnable(false)
                        showStatus(statusFailed(), R.drawable.no_data_icon, response.body()?.result ?: getString(R.string.label_order_no_data), 0)
                    }
                } else {
                    // A null response or an HTTP error status ends up here.
                    showStatus(statusError())
                    strategy_rv?.setPullLoadMoreEnable(false)
                    adapter.setCities(null)
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<Array<City>>>?, t: Throwable?) {
            strategy_rv?.d()
            strategy_rv?.c()
            if (pageIndex > 0) {
                // Stepping back means the next load-more asks for the same page again; the
                // existing cities are re-shown.
                pageIndex--
                adapter.setCities(cities)
                strategy_rv?.setPullRefreshEnable(true)
                strategy_rv?.setPullLoadMoreEnable(true)
            } else {
                // With no page loaded, both pull features are disabled.
                showStatus(statusError())
                strategy_rv?.setPullRefreshEnable(false)
                strategy_rv?.setPullLoadMoreEnable(false)
            }
        }
    }

    /**
     * Requests whatever page pageIndex holds; onResume sets it to 0 first.
     */
    override fun loadData() {
        showStatus(statusLoading())
        travelApi.getScenicCities(pageIndex).enqueue(cityCallback)
    }

    override fun onResume() {
        super.onResume()
        // Paired with MobclickAgent.onPause below for analytics session tracking.
        MobclickAgent.onResume(this)
        pageIndex = 0
        loadData()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

}
