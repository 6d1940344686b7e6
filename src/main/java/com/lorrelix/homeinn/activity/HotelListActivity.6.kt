package com.lorrelix.homeinn.activity

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.an.xrecyclerview.view.XRecyclerView
import com.google.gson.JsonObject
import com.tencent.bugly.crashreport.CrashReport
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.HotelItemAdapter
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.DateChoiceDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.City3
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.model.HotelListData
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.util.date.DateManager
import com.lorrelix.homeinn.util.location.LocationInfo
import com.lorrelix.homeinn.window.SortWindow
import java.util.Calendar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HotelListActivity : BaseActivity() {

    private var latitude: Double = 0.0
    private var longitude: Double = 0.0
    private var isPoiSearch = false
    private var filterCode = 0
    private var city: City3? = null
    private var location: LocationInfo? = null
    private var priceRange: HotelListData.BannerItem? = null
    private var allHotels: Array<Hotel>? = null
    private var hotels: Array<Hotel>? = null
    private lateinit var hotelItemAdapter: HotelItemAdapter
    private lateinit var dateChoiceDialog: DateChoiceDialog

    private var inflater: LayoutInflater? = null

    private lateinit var hotelApi: HotelAPIService
    private lateinit var userApi: UserAPIService
    private lateinit var sortWindow: SortWindow
    private lateinit var dataManager: DataManager

    private var needReload: Boolean = false
    /**
     * 标记城市是否使用新的推荐排序规则，来自接口参数
     */
    private var newRecRuleCity = false

    private var searchType = 0

    private var cacheByArea = HashMap<String, JsonObject>()

    private var clickable = true

    // Maps a sort key to the string resource shown for it
    private fun sortLabel(sort: String): Int {
        var result = R.string.label_sort_rec
        when (sort) {
            "price_up" -> result = R.string.label_sort_price_asc
            "price_down" -> result = R.string.label_sort_price_dsc
            "dis" -> result = R.string.label_sort_dis
            "rec" -> result = R.string.label_sort_rec
            "vas" -> result = R.string.label_sort_vas
            "score" -> result = R.string.label_sort_score
        }

        return result
    }

    /**
     * Ends both list refresh states first so a finished request always stops the spinners, even
     * when it failed.
     */
    fun refreshData(ahs: Array<Hotel>?, filter: String, error: String) {
        findViewById<XRecyclerView>(R.id.hotel_item_list).d()
        findViewById<XRecyclerView>(R.id.hotel_item_list).c()
        setLoadingState(false)
        // A null array is the load-failure state; an empty array is "no hotels", shown with the
        // given error text or a default message.
        if (ahs == null) {
            showStatus(1048711)
        } else if (ahs.isEmpty()) {
            var error = error
            if (error.isBlank()) {
                error = getString(R.string.label_no_hotel)
            }
            findViewById<XRecyclerView>(R.id.hotel_item_list).visibility = View.GONE
            showStatus(1048712, R.drawable.no_data_icon, error, View.GONE)
        } else {
            findViewById<TextView>(R.id.btn_hotel_map).visibility = View.VISIBLE
            showStatus(1048709)
            findViewById<XRecyclerView>(R.id.hotel_item_list).visibility = View.VISIBLE
        }
        // The adapter gets the array even when it is null or empty, so stale rows from an earlier
        // search do not stay visible.
        hotelItemAdapter.setData(ahs, filter, filterCode, priceRange, allHotels)
        // Only a reload scrolls back to the top; the flag is cleared afterwards so later refreshes
        // keep the scroll position.
        if (needReload) {
            findViewById<XRecyclerView>(R.id.hotel_item_list).smoothScrollToPosition(0)
        }
        needReload = false
        // Re-enables loadData, which only shows the loading state while a request is still in
        // progress.
        clickable = true
    }

    override fun loadData() {
        // Blocks overlapping requests until refreshData runs.
        if (!clickable) {
            setLoadingState(true)
        } else {
            getHotels()
        }
    }

    private fun loadCityConfigs() {
        calendars = DateManager.getCalendars()
        hotelApi.getCityConfigs(city?.code ?: "")
            .enqueue(object : Callback<ApiResponse<JsonObject>> {
                override fun onFailure(call: Call<ApiResponse<JsonObject>>, t: Throwable?) {
                    t?.printStackTrace()
                    CrashReport.postCatchedException(t)
                    // Every failure path resets the flag so an earlier city's rule does not carry
                    // over.
                    newRecRuleCity = false
                    refreshData(null, sortType, "")
                }

                override fun onResponse(
                    call: Call<ApiResponse<JsonObject>>,
                    response: Response<ApiResponse<JsonObject>>
                ) {
                    if (response.isSuccessful && response.body()!!.result_code == 0) {
                        val data = response.body()!!.data
                        cityConfig = data
                        // True only when the key exists, is a primitive and reads true; a missing
                        // or non-primitive value counts as false.
                        newRecRuleCity = data != null && data.has("new_rec_rule_city") &&
                                data["new_rec_rule_city"]?.isJsonPrimitive == true &&
                                (data["new_rec_rule_city"]?.asBoolean ?: false)
                        handleHotelData(cityConfig)
                    } else if (response.isSuccessful) {
                        newRecRuleCity = false
                        // A non-zero result code shows an empty list with the server message, or a
                        // fixed fallback when there is none.
                        refreshData(arrayOf(), sortType, response.body()?.result ?: "查找错误")
                    } else {
                        newRecRuleCity = false
                        // An HTTP error is handled like a network failure and shows the error
                        // state.
                        refreshData(null, sortType, "")
                    }
                }
            })
    }

    private fun updateBrandText() {
        if (brandFilters.size > 0) {
            findViewById<TextView>(R.id.brand_text)?.let { it.isSelected = true }
        } else {
            if (brandText.isNotEmpty()) {
                findViewById<TextView>(R.id.brand_text)?.let { it.text = brandText }
                findViewById<TextView>(R.id.brand_text)?.let { it.isSelected = true }
            } else {
                findViewById<TextView>(R.id.brand_text)?.let { it.isSelected = false }
                // With no brand chosen, the default label depends on hotelType.
                if (hotelType == 8192) {
                    findViewById<TextView>(R.id.brand_text)?.let { it.text = resources.getText(R.string.label_main_brand) }
                } else {
                    findViewById<TextView>(R.id.brand_text)?.let { it.text = resources.getText(R.string.label_main_brand_and_price) }
                }
            }
        }
    }

    private var selectedFilters: HashMap<String, JsonObject> = HashMap()
    private var cityConfig: JsonObject? = JsonObject()
    private var calendars: Array<Calendar>? = null
    private var brandFilters = HashMap<String, JsonObject>()
    private var hotelType = 0
    private var brandText = ""

    private var sortType: String = "rec"

    private fun updateSortAndLocation() {
        // A POI search keeps the POI coordinates; otherwise the device position is used when
        // usable, then the city centre, then the previous values.
        if (!isPoiSearch) {
            if (Utils.isLocationUsable(location, city)) {
                latitude = location!!.latitude
                longitude = location!!.longitude
            } else {
                latitude = city?.gaode_lat ?: latitude
                longitude = city?.gaode_lng ?: longitude
            }
        }
        if (newRecRuleCity) {
            // Cities with the new rule ignore searchType: recommended order normally, distance for
            // a POI search.
            sortType = if (!isPoiSearch) "rec" else "dis"
        } else {
            // These search types switch to distance sorting once a position is known
            if (searchType == 4194560
                || searchType == 4194564
            ) {
                if (Utils.isLocationUsable(location, city) || isPoiSearch) {
                    sortType = "dis"
                }
            }
        }

        // Without any usable position, distance sorting makes no sense, so the sort window is
        // hidden and the adapter gets -1 coordinates.
        if (!Utils.isLocationUsable(location, city) && !isPoiSearch) {
            hotelItemAdapter.setLocation(false, -1.0, -1.0)
            sortWindow.setVisible(false)
        } else {
            sortWindow.setVisible(true)
            if (isPoiSearch) {
                // False marks these as POI coordinates, not the device position.
                hotelItemAdapter.setLocation(false, latitude, longitude)
            } else {
                val locationInfo = dataManager.locationInfo
                hotelItemAdapter.setLocation(
                    true,
                    locationInfo?.latitude ?: -1.0,
                    locationInfo?.longitude ?: -1.0
                )
            }
        }

        sortWindow.setSortType(sortType)
        findViewById<TextView>(R.id.sort_text)?.let { it.setText(sortLabel(sortType)) }

        findViewById<TextView>(R.id.sort_text)?.let { it.isSelected = true }
    }

    private var filterSummary = ""

    private fun updateFilterSummary() {
        filterSummary = if (selectedFilters.size > 0) {
            val first = StringBuilder()
            for (title in selectedFilters.keys) {
                first.append(title).append(",")
            }
            // Drops the trailing comma, e.g. keys "A" and "B" give "A,B"; the order follows
            // HashMap iteration.
            first.substring(0, first.length - 1)
        } else {
            ""
        }

        findViewById<TextView>(R.id.filter_text)?.let { it.isSelected = filterSummary.isNotEmpty() }
    }
}
