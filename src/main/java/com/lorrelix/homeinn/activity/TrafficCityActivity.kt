/*
 * Lets the user pick a city for a given kind and returns that city's code and name to the caller
 * as the activity result. The kind comes from the launching intent. Cities for that kind are read
 * from the local CityHelper3 store and shown at once. A network request then fetches the list and
 * saves it to the store, but refills the screen only if the store held nothing at start. A search
 * box swaps the adapter between the full cached list and the store's search results, and a letter
 * side bar scrolls the list to the touched section.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.KeyEvent
import com.google.gson.JsonObject
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.CityAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.TravelAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.db.CityHelper3
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.City
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.view.ListSideBar
import kotlinx.android.synthetic.main.activity_traffic_city.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TrafficCityActivity : BaseActivity() {
    @JvmField
    var _nbs_trace: NBSTraceUnit? = null

    private lateinit var cityHelper: CityHelper3
    private lateinit var adapter: CityAdapter
    private lateinit var toast: HomeInnToastDialog

    private lateinit var travelApi: TravelAPIService
    private lateinit var dataManager: DataManager
    /**
     * Replaced by the intent's kind in onCreate, then used for every store read, save and search,
     * and for the request.
     */
    private var kind: String = "0"
    /**
     * Taken from the first cached city and sent with the request. It stays empty when the store
     * has no cities for this kind.
     */
    private var version = ""
    /**
     * The full list, shown whenever the search box is empty. searchResults holds only the latest
     * matches.
     */
    private var cities: Array<City> = arrayOf()
    private var searchResults: Array<City> = arrayOf()
    private var layoutManager = LinearLayoutManager(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this::class.java.name)
        super.onCreate(savedInstanceState)
        toast = HomeInnToastDialog(this)
        dataManager = DataManager(this)

        val extraKind = intent.getStringExtra("kind")
        // A missing or empty kind shows an error toast and finishes from the toast's callback. The
        // early return skips the layout, the adapter and loadData.
        if (extraKind.isNullOrEmpty()) {
            toast.show("信息错误") {
                finish()
            }
            NBSAppInstrumentation.activityCreateEndIns()
            return
        }
        kind = extraKind

        cityHelper = CityHelper3(this)
        cities = cityHelper.getCities(kind).toTypedArray()
        version = if (cities.isNotEmpty()) cities[0].version else ""

        setContentView(R.layout.activity_traffic_city)

        travelApi = ApiFactory.create(TravelAPIService::class.java, dataManager, true)

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        // Tapping a city returns its code and name with RESULT_OK and closes the screen. Each data
        // change rebuilds the side bar letters from the adapter, so the bar follows search results
        // as well as the full list.
        adapter = CityAdapter(this, metrics) {
            val intent = Intent()
            intent.putExtra("code", it.code)
            intent.putExtra("name", it.name)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }.setDataChangedListener { list_sider?.setSideTexts(adapter.getSideTexts()) }

        // Pull refresh and load-more are both off. The list changes only through the setData calls
        // here, in the search watcher and in the callback.
        city_rv?.setPullLoadMoreEnable(false)
        city_rv?.setPullRefreshEnable(false)
        city_rv.layoutManager = layoutManager
        city_rv?.adapter = adapter
        adapter.setData(cities)

        list_sider?.setOnTouchingLetterChangedListener(object : ListSideBar.OnTouchingLetterChangedListener {
            override fun onTouchingLetterChanged(s: String?) {
                val selectIndex = adapter.getPositionForSection(s)
                Utils.log("------------> slide position " + selectIndex)
                // -1 means the adapter has no row for the touched letter, so the list stays put.
                // Otherwise offset 0 puts that section's first row at the top.
                if (selectIndex != -1) {
                    layoutManager.scrollToPositionWithOffset(selectIndex, 0)
                }
            }
        })

        search_input.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!s.isNullOrEmpty()) {
                    searchResults = cityHelper.searchCities(s.toString(), kind).toTypedArray()
                    // No matches shows the no-data status but leaves the adapter holding whatever
                    // it showed last.
                    if (searchResults.isEmpty()) {
                        showStatus(STATUS_ERROR_NODATA, R.drawable.no_data_icon, "没有找到城市", 8)
                    } else {
                        showStatus(STATUS_DONE)
                        adapter.setData(searchResults)
                    }
                } else {
                    // Clearing the box restores the full cached list.
                    showStatus(STATUS_DONE)
                    adapter.setData(cities)
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

        })

        loadData()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * One instance serves every request made by loadData.
     */
    private val callback = CityListCallback()

    // Stores the fetched cities, then shows the stored list if nothing is shown yet
    inner class CityListCallback : Callback<ApiResponse<JsonObject>> {
        override fun onResponse(call: Call<ApiResponse<JsonObject>>?, response: Response<ApiResponse<JsonObject>>?) {
            if (response?.isSuccessful == true) {
                // Only a successful response body is saved, under the current kind.
                cityHelper.saveCities(response.body()?.data, kind)
            }

            // This runs whether or not the response succeeded. An empty screen is refilled from
            // the store, which also clears the progress status set by loadData. If cached cities
            // were already shown, the newly saved data is not displayed on this screen.
            if (cities.isEmpty()) {
                showStatus(STATUS_DONE)
                cities = cityHelper.getCities(kind).toTypedArray()
                adapter.setData(cities)
            }
        }

        override fun onFailure(call: Call<ApiResponse<JsonObject>>?, t: Throwable?) {
            // The status is cleared in every case. An empty screen is reloaded from the store and
            // shows whatever it holds.
            showStatus(STATUS_DONE)
            if (cities.isEmpty()) {
                cities = cityHelper.getCities(kind).toTypedArray()
                adapter.setData(cities)
            }
        }
    }

    override fun loadData() {
        // Progress shows only when there is no cached list to display. The request is always sent,
        // carrying the cached version.
        if (cities.isEmpty()) {
            showStatus(STATUS_PROGRESS)
        }
        travelApi.getTrafficCities(dataManager.getToken(), kind, version).enqueue(callback)
    }

    /**
     * Each lifecycle and key override wraps super with the tracing calls and otherwise keeps the
     * base behavior.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this::class.java.name)
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this::class.java.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this::class.java.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this::class.java.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this::class.java.name)
        super.onStop()
    }

}
