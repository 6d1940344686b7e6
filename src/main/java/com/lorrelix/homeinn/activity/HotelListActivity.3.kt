package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.widget.LinearLayout
import android.view.View
import com.an.xrecyclerview.view.XRecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.ServiceAdapter
import com.lorrelix.homeinn.model.City3
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.util.location.LocationInfo
import com.lorrelix.homeinn.window.AreaWindow
import com.lorrelix.homeinn.window.BrandWindow
import com.lorrelix.homeinn.window.FilterWindow
import java.util.ArrayList
import java.util.HashMap

class HotelListActivity : BaseActivity() {
    private val cacheByArea = HashMap<String, JsonObject>()
    private var city: City3? = null
    private var hotelType: Int = 0
    private var pageNo: Int = 0
    private lateinit var areaWindow: AreaWindow
    private var serviceAdapter: ServiceAdapter? = null
    private var location: LocationInfo? = null
    private lateinit var brandWindow: BrandWindow
    private lateinit var filterWindow: FilterWindow
    private val selectedParameters = ArrayList<String>()
    private var hotels: Array<Hotel>? = null
    private var isPoiSearch = false

    init {
        isNeedPV = true
    }

    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("is_poi_search", isPoiSearch)
        // Null when no city is set.
        intent.putExtra("city_code", city?.code)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun handleHotelData(hotelListData: JsonObject?) {
        // Starts empty so that null data still reaches the checks below; with hotelType 0 that
        // hides the service row.
        var services = JsonArray()
        if (null != hotelListData) {
            services = hotelListData.getAsJsonArray("services")
            filterWindow.setFilters(hotelListData.getAsJsonArray("group_service_filter"))
            brandWindow.setBrands(hotelListData.getAsJsonArray("brands"))
            areaWindow.setAreaData(
                hotelListData.getAsJsonArray("subway"),
                hotelListData.getAsJsonArray("distance_ranges"),
                hotelListData.getAsJsonArray("landmarks"),
                hotelListData.getAsJsonArray("regions"),
                Utils.isLocationInCity(location, city)
            )
        }
        if (hotelType == 8192) {
            findViewById<LinearLayout>(R.id.filter_group).visibility = View.GONE
            findViewById<LinearLayout>(R.id.position_group).visibility = View.GONE
        }
        // The service row is shown or hidden only for hotelType 0. Other types leave its
        // visibility unchanged.
        if (hotelType == 0) {
            if (services.size() > 0) {
                serviceAdapter?.setServices(services)
                if (selectedParameters.isNotEmpty()) {
                    // keep the previously selected services marked
                    services.forEach {
                        val service = it.asJsonObject
                        // Each service must carry a string "parameter", or this throws. Only
                        // services whose parameter is already in selectedParameters are cached.
                        if (selectedParameters.contains(service["parameter"].asString)) {
                            // Keyed by parameter, so a later service with the same parameter
                            // replaces the earlier entry.
                            cacheByArea[service["parameter"].asString] = service
                        }
                    }
                    serviceAdapter?.setServiceDetails(cacheByArea)
                }
                findViewById<RecyclerView>(R.id.service_rv).visibility = View.VISIBLE
            } else {
                findViewById<RecyclerView>(R.id.service_rv).visibility = View.GONE
            }
        }
        // Runs on every call, even with null data, and always before loadData.
        updateSortAndLocation()
        loadData()
    }


    private fun setLoadingState(loadMore: Boolean) {
        if (loadMore) {
            // On the first page the list is made INVISIBLE rather than GONE, so it keeps its
            // layout space while the first-page status shows.
            if (pageNo == 0) {
                findViewById<XRecyclerView>(R.id.hotel_item_list).visibility = View.INVISIBLE
                showStatus(1048710)
            } else {
                findViewById<XRecyclerView>(R.id.hotel_item_list).visibility = View.VISIBLE
                showStatus(1048709)
            }
            serviceAdapter?.setLoading(false)
        } else {
            serviceAdapter?.setLoading(true)
            findViewById<XRecyclerView>(R.id.hotel_item_list).visibility = View.VISIBLE
            showStatus(1048709)
        }
    }
}
