package com.lorrelix.homeinn.activity

import android.util.Log
import android.view.KeyEvent
import com.google.gson.JsonObject
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.ServiceAdapter
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.model.City3
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.util.CalendarHelper.DateManager
import com.lorrelix.homeinn.util.Utils

/**
 * Hotel search list. getHotels picks a request by hotelType, then by searchType, and sends paging,
 * sort, brand, filter and price state from the fields below. Each branch builds its own parameter
 * map, so a parameter added to one branch reaches no other branch.
 */
class HotelListActivity : BaseActivity() {

    private lateinit var dataManager: DataManager
    private lateinit var hotelApi: HotelAPIService
    private var clickable = true

    private var searchType = 0
    private var keyword: String? = ""
    private var city: City3? = null
    private var latitude = 0.0//纬度
    private var longitude = 0.0//经度
    /**
     * Sent unchanged as "sort" in every branch.
     */
    private var sortType = "rec"
    private var priceMin = 0
    /**
     * Sent as "page" in every request. addHotels appends results, so this value decides which
     * slice comes back.
     */
    private var pageNo = 0
    /**
     * The default upper bound. Together with priceMin 0, it means "no price filter", and every
     * branch compares against these same two literals.
     */
    private var priceMax = 1000
    private var hotelType = 0
    private var hotels: Array<Hotel>? = null
    private var allHotels: Array<Hotel>? = null
    private var serviceAdapter: ServiceAdapter? = null
    /**
     * Sent as "is_rec" in every branch.
     */
    private var filterCode = 0
    /**
     * Its keys, joined as a comma list, become the "services" parameter in the regular and
     * half-day searches.
     */
    private var cacheByArea = HashMap<String, JsonObject>()
    /**
     * Used for "services" only in the regular nearby search (4194560), and only when cacheByArea
     * is empty.
     */
    private var selectedParameters = ArrayList<String>()
    /**
     * Sent as "brand" in every branch, and "all" is the starting value.
     */
    private var brandFilter = "all"
    /**
     * The regular and half-day lists always send it, even when empty. The hourly list sends it
     * only when it is non-empty.
     */
    private var filterSummary = ""

    fun getHotels() {
        // Cleared before any request is built. Only the time-window branch below sets it back
        // within this method.
        clickable = false
        showStatus(1048709)
        showLoadingState(true)

        // Only indexes 1 and 2 are read, as the start and end dates. The half-day branch ignores
        // both.
        val date = DateManager.calendars()
        val authToken = dataManager.authToken
        Log.d("HotelListActivity", "hotelType == $hotelType searchTYpe = $searchType")
        when (hotelType) {
            // regular hotel list
            0 -> {
                when (searchType) {
                    4194560 -> {
                        val searchParameters = HashMap<String, String>()
                        searchParameters.put("city_code", city?.code ?: "")
                        searchParameters.put("auth_token", authToken)
                        searchParameters.put("lat", latitude.toString())
                        searchParameters.put("lng", longitude.toString())
                        searchParameters.put("page", pageNo.toString())
                        searchParameters.put("brand", brandFilter)
                        searchParameters.put("sort", sortType)
                        searchParameters.put("filter", filterSummary)
                        searchParameters.put("start_date", Utils.getDateString(date[1], "yyyy-MM-dd"))
                        searchParameters.put("end_date", Utils.getDateString(date[2], "yyyy-MM-dd"))
                        searchParameters.put("is_rec", filterCode.toString())

                        // account_level is sent only for a logged-in user. "tags" is always sent,
                        // and falls back to "" when there is no user.
                        if (dataManager.userInfo != null) {
                            searchParameters.put("account_level", dataManager.userInfo?.account_level.toString())
                        }
                        // The range 0..1000 is the unfiltered default, so price_min and price_max
                        // are sent only when either end has moved. For example, 0..1000 sends
                        // neither, and 200..1000 sends both.
                        if (priceMax != 1000 || priceMin != 0) {
                            searchParameters.put("price_min", priceMin.toString())
                            searchParameters.put("price_max", priceMax.toString())
                        }
                        if (cacheByArea.size > 0) {
                            // Kotlin collection toString gives "[a, b]". Cutting the first and
                            // last character and removing spaces turns it into "a,b". For example,
                            // keys {wifi, park} become "wifi,park" (HashMap key order is not
                            // fixed), and an empty collection "[]" becomes "". Spaces inside a key
                            // are removed as well.
                            searchParameters.put("services", cacheByArea.keys.toString().substring(1, cacheByArea.keys.toString().length - 1).replace(" ", ""))
                        } else {
                            // Only this branch falls back to selectedParameters when cacheByArea
                            // is empty. The other regular-list branches send no "services" at all
                            // in that case.
                            searchParameters.put("services", selectedParameters.toString().substring(1, selectedParameters.toString().length - 1).replace(" ", ""))
                        }
                        // Sent even without a user, as an empty string.
                        searchParameters.put("tags", dataManager.userInfo?.tags ?: "")

                        hotelApi.getHotelList(searchParameters).enqueue(hotelsCallback)
                    }
                    4194561 -> {
                        val searchParameters = HashMap<String, String>()
                        searchParameters.put("city_code", city?.code ?: "")
                        searchParameters.put("auth_token", authToken)
                        searchParameters.put("lat", latitude.toString())
                        searchParameters.put("lng", longitude.toString())
                        searchParameters.put("page", pageNo.toString())
                        searchParameters.put("brand", brandFilter)
                        searchParameters.put("sort", sortType)
                        searchParameters.put("filter", filterSummary)
                        searchParameters.put("start_date", Utils.getDateString(date[1], "yyyy-MM-dd"))
                        searchParameters.put("end_date", Utils.getDateString(date[2], "yyyy-MM-dd"))
                        // keyword is reused per searchType: as region here, and as landmark or
                        // distance_range in the branches below. A null keyword is sent as "".
                        searchParameters.put("region", keyword ?: "")
                        searchParameters.put("is_rec", filterCode.toString())

                        if (dataManager.userInfo != null) {
                            searchParameters.put("account_level", dataManager.userInfo?.account_level.toString())
                        }
                        if (priceMax != 1000 || priceMin != 0) {
                            searchParameters.put("price_min", priceMin.toString())
                            searchParameters.put("price_max", priceMax.toString())
                        }
                        if (cacheByArea.size > 0) {
                            searchParameters.put("services", cacheByArea.keys.toString().substring(1, cacheByArea.keys.toString().length - 1).replace(" ", ""))
                        }
                        searchParameters.put("tags", dataManager.userInfo?.tags ?: "")

                        hotelApi.getHotelList(searchParameters).enqueue(hotelsCallback)
                    }
                    4194562, 4194563, 4194564 -> {
                        val searchParameters = HashMap<String, String>()
                        searchParameters.put("city_code", city?.code ?: "")
                        searchParameters.put("auth_token", authToken)
                        searchParameters.put("lat", latitude.toString())
                        searchParameters.put("lng", longitude.toString())
                        searchParameters.put("page", pageNo.toString())
                        searchParameters.put("brand", brandFilter)
                        searchParameters.put("sort", sortType)
                        searchParameters.put("filter", filterSummary)
                        searchParameters.put("start_date", Utils.getDateString(date[1], "yyyy-MM-dd"))
                        searchParameters.put("end_date", Utils.getDateString(date[2], "yyyy-MM-dd"))
                        // Only the regular list handles 4194564. Here keyword is sent as
                        // distance_range, while 4194562 and 4194563 send it as landmark.
                        if (searchType == 4194564)
                            searchParameters.put("distance_range", keyword ?: "")
                        else
                            searchParameters.put("landmark", keyword ?: "")
                        searchParameters.put("is_rec", filterCode.toString())

                        if (dataManager.userInfo != null) {
                            searchParameters.put("account_level", dataManager.userInfo?.account_level.toString())
                        }
                        if (priceMax != 1000 || priceMin != 0) {
                            searchParameters.put("price_min", priceMin.toString())
                            searchParameters.put("price_max", priceMax.toString())
                        }
                        if (cacheByArea.size > 0) {
                            searchParameters.put("services", cacheByArea.keys.toString().substring(1, cacheByArea.keys.toString().length - 1).replace(" ", ""))
                        }
                        searchParameters.put("tags", dataManager.userInfo?.tags ?: "")

                        hotelApi.getHotelList(searchParameters).enqueue(hotelsCallback)
                    }
                }
            }
            // hourly rooms
            8192 -> {
                when (searchType) {
                    4194560 -> {
                        val searchParameters = HashMap<String, String>()
                        searchParameters.put("city_code", city?.code ?: "")
                        searchParameters.put("auth_token", authToken)
                        searchParameters.put("lat", latitude.toString())
                        searchParameters.put("lng", longitude.toString())
                        searchParameters.put("page", pageNo.toString())
                        searchParameters.put("brand", brandFilter)
                        searchParameters.put("sort", sortType)
                        // Unlike the regular and half-day lists, hourly requests leave out
                        // "filter", "region" and "landmark" when they are empty, rather than
                        // sending "". They also never send account_level, tags or services.
                        if (filterSummary.isNotEmpty())
                            searchParameters.put("filter", filterSummary)
                        searchParameters.put("start_date", Utils.getDateString(date[1], "yyyy-MM-dd"))
                        searchParameters.put("end_date", Utils.getDateString(date[2], "yyyy-MM-dd"))
                        searchParameters.put("is_rec", filterCode.toString())
                        // Marks the hourly query. It goes to a separate endpoint with its own
                        // callback, hourListCallback.
                        searchParameters.put("is_hour", "1")
                        if (priceMax != 1000 || priceMin != 0) {
                            searchParameters.put("price_min", priceMin.toString())
                            searchParameters.put("price_max", priceMax.toString())
                        }

                        hotelApi.getHourHotelList(searchParameters).enqueue(hourListCallback)
                    }
                    4194561 -> {
                        val searchParameters = HashMap<String, String>()
                        searchParameters.put("city_code", city?.code ?: "")
                        searchParameters.put("auth_token", authToken)
                        searchParameters.put("lat", latitude.toString())
                        searchParameters.put("lng", longitude.toString())
                        searchParameters.put("page", pageNo.toString())
                        searchParameters.put("brand", brandFilter)
                        searchParameters.put("sort", sortType)
                        if (filterSummary.isNotEmpty())
                            searchParameters.put("filter", filterSummary)
                        if (!keyword.isNullOrEmpty())
                            searchParameters.put("region", keyword!!)
                        searchParameters.put("start_date", Utils.getDateString(date[1], "yyyy-MM-dd"))
                        searchParameters.put("end_date", Utils.getDateString(date[2], "yyyy-MM-dd"))
                        searchParameters.put("is_rec", filterCode.toString())
                        searchParameters.put("is_hour", "1")
                        if (priceMax != 1000 || priceMin != 0) {
                            searchParameters.put("price_min", priceMin.toString())
                            searchParameters.put("price_max", priceMax.toString())
                        }

                        hotelApi.getHourHotelList(searchParameters).enqueue(hourListCallback)
                    }
                    4194562, 4194563 -> {
                        val searchParameters = HashMap<String, String>()
                        searchParameters.put("city_code", city?.code ?: "")
                        searchParameters.put("auth_token", authToken)
                        searchParameters.put("lat", latitude.toString())
                        searchParameters.put("lng", longitude.toString())
                        searchParameters.put("page", pageNo.toString())
                        searchParameters.put("brand", brandFilter)
                        searchParameters.put("sort", sortType)
                        if (filterSummary.isNotEmpty()) {
                            searchParameters.put("filter", filterSummary)
                        }
                        if (!keyword.isNullOrEmpty())
                            searchParameters.put("landmark", keyword!!)
                        searchParameters.put("start_date", Utils.getDateString(date[1], "yyyy-MM-dd"))
                        searchParameters.put("end_date", Utils.getDateString(date[2], "yyyy-MM-dd"))
                        searchParameters.put("is_rec", filterCode.toString())
                        searchParameters.put("is_hour", "1")
                        if (priceMax != 1000 || priceMin != 0) {
                            searchParameters.put("price_min", priceMin.toString())
                            searchParameters.put("price_max", priceMax.toString())
                        }

                        hotelApi.getHourHotelList(searchParameters).enqueue(hourListCallback)
                    }
                }
            }
            // half-day (is_am) rooms
            12288 -> {
                when (searchType) {
                    4194560 -> {
                        val searchParameters = HashMap<String, String>()
                        searchParameters.put("city_code", city?.code ?: "")
                        searchParameters.put("auth_token", authToken)
                        searchParameters.put("lat", latitude.toString())
                        searchParameters.put("lng", longitude.toString())
                        searchParameters.put("page", pageNo.toString())
                        searchParameters.put("brand", brandFilter)
                        searchParameters.put("sort", sortType)
                        searchParameters.put("filter", filterSummary)
                        // Half-day dates come from the AM checkout date, not from date[1] and
                        // date[2]. The start date is the day before checkout and the end date is
                        // the checkout day itself, so if checkout is day N, start is day N-1.
                        searchParameters.put("start_date", Utils.getDateString(Utils.previousDay(DateManager.getAmCheckoutDate()[0]), "yyyy-MM-dd"))
                        searchParameters.put("end_date", Utils.getDateString(DateManager.getAmCheckoutDate()[0], "yyyy-MM-dd"))
                        searchParameters.put("is_rec", filterCode.toString())
                        // Marks the half-day query. It uses the same endpoint and callback as the
                        // regular list.
                        searchParameters.put("is_am", "1")

                        if (dataManager.userInfo != null) {
                            searchParameters.put("account_level", dataManager.userInfo?.account_level.toString())
                        }
                        if (priceMax != 1000 || priceMin != 0) {
                            searchParameters.put("price_min", priceMin.toString())
                            searchParameters.put("price_max", priceMax.toString())
                        }
                        searchParameters.put("tags", dataManager.userInfo?.tags ?: "")

                        hotelApi.getHotelList(searchParameters).enqueue(hotelsCallback)
                    }
                    4194561 -> {
                        val searchParameters = HashMap<String, String>()
                        searchParameters.put("city_code", city?.code ?: "")
                        searchParameters.put("auth_token", authToken)
                        searchParameters.put("lat", latitude.toString())
                        searchParameters.put("lng", longitude.toString())
                        searchParameters.put("page", pageNo.toString())
                        searchParameters.put("brand", brandFilter)
                        searchParameters.put("sort", sortType)
                        searchParameters.put("filter", filterSummary)
                        searchParameters.put("start_date", Utils.getDateString(Utils.previousDay(DateManager.getAmCheckoutDate()[0]), "yyyy-MM-dd"))
                        searchParameters.put("end_date", Utils.getDateString(DateManager.getAmCheckoutDate()[0], "yyyy-MM-dd"))
                        searchParameters.put("region", keyword ?: "")
                        searchParameters.put("is_rec", filterCode.toString())
                        searchParameters.put("is_am", "1")

                        if (dataManager.userInfo != null) {
                            searchParameters.put("account_level", dataManager.userInfo?.account_level.toString())
                        }
                        if (priceMax != 1000 || priceMin != 0) {
                            searchParameters.put("price_min", priceMin.toString())
                            searchParameters.put("price_max", priceMax.toString())
                        }
                        searchParameters.put("tags", dataManager.userInfo?.tags ?: "")

                        hotelApi.getHotelList(searchParameters).enqueue(hotelsCallback)
                    }
                    4194562, 4194563 -> {
                        val searchParameters = HashMap<String, String>()
                        searchParameters.put("city_code", city?.code ?: "")
                        searchParameters.put("auth_token", authToken)
                        searchParameters.put("lat", latitude.toString())
                        searchParameters.put("lng", longitude.toString())
                        searchParameters.put("page", pageNo.toString())
                        searchParameters.put("brand", brandFilter)
                        searchParameters.put("sort", sortType)
                        searchParameters.put("filter", filterSummary)
                        searchParameters.put("start_date", Utils.getDateString(Utils.previousDay(DateManager.getAmCheckoutDate()[0]), "yyyy-MM-dd"))
                        searchParameters.put("end_date", Utils.getDateString(DateManager.getAmCheckoutDate()[0], "yyyy-MM-dd"))
                        searchParameters.put("landmark", keyword ?: "")
                        searchParameters.put("is_rec", filterCode.toString())
                        searchParameters.put("is_am", "1")

                        if (dataManager.userInfo != null) {
                            searchParameters.put("account_level", dataManager.userInfo?.account_level.toString())
                        }
                        if (priceMax != 1000 || priceMin != 0) {
                            searchParameters.put("price_min", priceMin.toString())
                            searchParameters.put("price_max", priceMax.toString())
                        }
                        searchParameters.put("tags", dataManager.userInfo?.tags ?: "")

                        hotelApi.getHotelList(searchParameters).enqueue(hotelsCallback)
                    }
                }
            }
            // only bookable within a time window: show a hint instead of loading
            2162688, 2228224 -> {
                clickable = true
                serviceAdapter?.setClickable(true)
                showStatus(268439825, R.drawable.hour_icon, "请在08:00-16:00期间预订", 8)
            }
            else -> {
            }
        }
    }

    /**
     * Appends a later page to the lists already loaded. Each list grows only when both its current
     * value and the new page are non-null. When hotels or allHotels is still null, that page is
     * not stored by this method. The + operator builds a new array instead of changing the old
     * one.
     */
    private fun addHotels(newHotels: Array<Hotel>?, newAllHotels: Array<Hotel>? = null) {
        if (hotels != null && newHotels != null) {
            hotels = hotels!! + newHotels
        }
        if (allHotels != null && newAllHotels != null) {
            allHotels = allHotels!! + newAllHotels
        }
    }

    /**
     * Records the key action, then keeps the default key handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Instrumentation begin and end calls wrap super.onRestart so the timing covers the restart
     * itself.
     */
    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    /**
     * The started notice is sent before super.onStart, and the end mark after it.
     */
    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }

}
