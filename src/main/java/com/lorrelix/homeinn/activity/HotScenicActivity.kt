/*
 * Shows a paged list of hot scenic spots for a city code passed in the launching intent, reloading
 * when another city is picked from a menu screen. Every request goes through loadData, and all of
 * them share one Retrofit callback. That callback reads the shared page field when the response
 * arrives: at page 0 it replaces the adapter data, and at any higher page it appends. The pull
 * listener moves page forward or resets it before each load, and failures step it back. Item
 * clicks in the adapter open detail or strategy screens through two function-typed inner classes.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.an.xrecyclerview.view.XRecyclerView
import com.google.gson.JsonObject
import com.growingio.android.sdk.autoburry.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.ScenicAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.TravelAPIService
import com.lorrelix.homeinn.activity.BaseActivity
import com.lorrelix.homeinn.dialog.HomeInnToastDialog as ToastHelper
import com.lorrelix.homeinn.model.ApiResponse
import kotlinx.android.synthetic.main.activity_hot_scenic.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HotScenicActivity : BaseActivity() {
    private lateinit var travelService: TravelAPIService
    private lateinit var adapter: ScenicAdapter
    /**
     * Used only to stamp the list's refresh time after each response or failure.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.CHINA)
    /**
     * Zero-based page index; 0 means the next response replaces the list instead of appending to
     * it.
     */
    private var page = 0
    private var cityCode = ""
    private lateinit var toast:ToastHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toast = ToastHelper(this)
        cityCode = intent.getStringExtra("city_code") ?: ""
        // Without a city code the toast is shown, and finish runs from the toast callback; the
        // return skips setContentView and the lateinit setup.
        if (cityCode.isNullOrEmpty()) {
            toast.show("信息错误"){
                finish()
            }
            return
        }
        setContentView(R.layout.activity_hot_scenic)
        changeTitle("")
        travelService = ApiFactory.create(TravelAPIService::class.java)

        val displayMetrics = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(displayMetrics)

        adapter = ScenicAdapter(this,displayMetrics).setOnDetailClick(DetailClickHandler()).setOnStrategyClick(StrategyClickHandler())
        hot_rv.layoutManager = LinearLayoutManager(this)
        // The first override resets page to 0 and the second moves it forward, and both reload
        // through the shared callback.
        hot_rv.setPullRefreshListener(object : XRecyclerView.b {
            override fun a() {
                page = 0
                loadData()
            }

            override fun b() {
                page++
                loadData()
            }
        })
        hot_rv.adapter = adapter
        showStatus(statusLoading())
        loadData()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_change_city, menu)
        return true
    }

    @Instrumented
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        VdsAgent.onOptionsItemSelected(this, item)
        val handled = if (item.itemId == R.id.change_city) {
            // The same request code is matched in onActivityResult.
            startActivityForResult(Intent(this, ScenicCityActivity::class.java), 114)
            true
        } else {
            super.onOptionsItemSelected(item)
        }
        VdsAgent.handleClickResult(handled)
        return handled
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that are cancelled, carry no data or carry an empty code leave the current city
        // and list unchanged.
        if (requestCode == 114 && resultCode == Activity.RESULT_OK && data != null) {
            val city = data.getStringExtra("city_code")
            if (!city.isNullOrEmpty()) {
                cityCode = city
                // Resetting page makes the coming response replace the old city's list.
                page = 0
                showStatus(statusLoading())
                loadData()
            }
        }
    }

    override fun loadData() {
        // The callback reads page when the response arrives, not when the request is sent.
        travelService.getHotScenic(cityCode, page).enqueue(callback)
    }

    /**
     * Initialised at construction, so it exists before onCreate first calls loadData.
     */
    private val callback = ScenicCallback()

    private inner class ScenicCallback : Callback<ApiResponse<JsonObject>> {
        override fun onResponse(call: Call<ApiResponse<JsonObject>>, response: Response<ApiResponse<JsonObject>>) {
            hot_rv?.c()
            hot_rv?.d()
            hot_rv?.setRefreshTime(timeFormat.format(Date()))
            showStatus(statusSuccess())
            if (response.isSuccessful) {
                if (response.body()?.data?.has("scenics") == true) {
                    hot_rv?.apply {
                        // more than 9 items means another page may follow
                        val hasMore = (response.body()?.data?.get("scenics")?.isJsonArray == true) && (response.body()?.data?.get("scenics")?.asJsonArray?.size() ?: 0) > 9
                        setPullLoadMoreEnable(hasMore)
                    }
                }
                if (response.body()?.result_code == 0){
                    // Only the first page sets the title, and only if data contains a "title" key.
                    if (page == 0) {
                        adapter.setData(response.body()?.data)
                        val title = response.body()?.data
                        if(title != null && title.has("title")){
                            changeTitle(title.get("title").asString)
                        }
                    } else {
                        adapter.addData(response.body()?.data)
                    }
                }else{
                    // A non-zero result_code shows the empty state with the server's result text,
                    // or an empty string if it has none.
                    val errorResult = response.body()?.result ?: ""
                    showStatus(statusEmpty(), R.drawable.no_data_icon, errorResult, View.GONE)
                }

            } else {
                // Undoes the page increment so the next load-more asks for the same page again.
                if (page > 0) page--
                showStatus(statusError())
            }
        }

        override fun onFailure(call: Call<ApiResponse<JsonObject>>, t: Throwable) {
            // Same rollback as for an HTTP error, applied to a transport failure.
            if (page > 0) page--
            hot_rv?.c()
            hot_rv?.d()
            hot_rv?.setRefreshTime(timeFormat.format(Date()))
            showStatus(statusError())
        }
    }


    /**
     * Implementing (String) -> Unit lets the adapter hold these handlers as plain function values;
     * the clicked id goes out as the "id" extra.
     */
    private inner class DetailClickHandler : (String) -> Unit {
        override fun invoke(id: String) {
            startActivity(Intent(this@HotScenicActivity, ScenicDetailActivity::class.java).putExtra("id", id))
        }

    }

    private inner class StrategyClickHandler : (String) -> Unit {
        /**
         * This parameter shadows the activity's cityCode field, so the code forwarded is the one
         * the adapter passes in.
         */
        override fun invoke(cityCode: String) {
            startActivity(Intent(this@HotScenicActivity, StrategyListActivity::class.java).putExtra("city_code", cityCode))
        }
    }
}
