package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import com.google.gson.JsonObject
import com.lorrelix.homeinn.adapter.ServiceAdapter
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.data.PreferenceManager
import com.lorrelix.homeinn.dialog.DateChoiceDialog
import com.lorrelix.homeinn.model.City3
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.util.CityRepository
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.window.AreaWindow
import com.lorrelix.homeinn.window.BrandWindow
import com.lorrelix.homeinn.window.FilterWindow
import kotlinx.android.synthetic.main.activity_hotel_list.*
import java.util.Calendar

/**
 * Hotel list screen. Search, area, brand, price and filter state live in these fields, and a city
 * change taken from a result resets them to their declared defaults.
 */
class HotelListActivity : BaseActivity() {
    private var isSellBanner: Boolean = false
    private lateinit var preferenceManager: PreferenceManager
    private var serviceAdapter: ServiceAdapter? = null

    private lateinit var areaWindow: AreaWindow
    /**
     * Null marks the list as stale. After a city or search result is applied, the list is fetched
     * again only when this is null.
     */
    private var hotels: Array<Hotel>? = null
    private var filterCode: Int = 0
    private var sortType = "rec"
    private var isPoiSearch: Boolean = false   // 是否是搜索poi上的 ，页面传过来的
    private var latitude: Double = 0.toDouble()
    private var longitude: Double = 0.toDouble()
    private var searchType: Int = 0
    private var dateDialog: DateChoiceDialog? = null
    private var inflater: LayoutInflater? = null
    private lateinit var userApi: UserAPIService
    private var keyword: String? = ""
    private var priceMin: Int = 0
    /**
     * The default price range is 0 to 1000, and every city switch restores these same bounds.
     */
    private var priceMax: Int = 1000
    private lateinit var brandWindow: BrandWindow
    private var brandFilter: String = "all"  //连锁品牌，"all"表示不限
    private var pageNo: Int = 0

    private var filterKey: String? = ""
    private lateinit var filterWindow: FilterWindow
    private var selectedFilters = HashMap<String, JsonObject>()
    private var filterSummary: String? = ""
    private var city: City3? = null
    private lateinit var dataManager: DataManager
    private var needReload: Boolean = false

    private var brandText: String = ""
    private var brandFilters = HashMap<String, JsonObject>()
    private var cacheByArea = HashMap<String, JsonObject>()

    /**
     * Requests 277 and 279 return a city and/or search choice, 278 goes to applyIntent, and 280
     * returns from the banner flow. Every branch except the last needs RESULT_OK with non-null
     * data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //选择城市或者搜索
        if (requestCode == 277 && resultCode == Activity.RESULT_OK && data != null) {
            // This decides whether loadCityConfigs or loadData runs at the end of the branch.
            var cityChange = false
            if (data.hasExtra("supper_city_code")) {
                val city3 = City3()
                city3.name = data.getStringExtra("supper_city_name") ?: ""
                city3.pinyin = data.getStringExtra("supper_city_name") ?: ""
                city3.code = data.getStringExtra("supper_city_code") ?: ""
                city3.has_btg = data.getBooleanExtra("supper_city_btg", false)
                city3.gaode_lat = data.getDoubleExtra("supper_city_lat", 0.0)
                city3.gaode_lng = data.getDoubleExtra("supper_city_lng", 0.0)
                // An empty code, or the code of the city already shown, leaves all state
                // untouched, so picking the same city again keeps the filters.
                if (city3.code.isNotEmpty() && city3.code != city?.code) {
                    cityChange = true
                    if (city3.has_btg) {
                        preferenceManager.setBtgMode(false)
                    }
                    val startDateStr = preferenceManager.getStartDate()
                    val startDay = Utils.parseDate(startDateStr, "yyyy年MM月dd日")
                    // Both stored dates are cleared when daysBetween(today, start) is 90 or more.
                    // For example, 95 clears them and 89 keeps them.
                    if (Utils.daysBetween(Calendar.getInstance(), startDay) >= 90) {
                        preferenceManager.setStartDate("")
                        preferenceManager.setEndDate("")
                    }
                    loadFestivalProgress()
                    this.city = city3
                    dataManager.saveCity(this.city)
                    text_city.text = this.city?.name ?: ""
                    pageNo = 0
                    filterCode = 0
                    searchType = 4194560
                    keyword = ""
                    filterKey = ""
                    isPoiSearch = false
                    needReload = true
                    updateSortAndLocation()
                    selectedFilters.clear()
                    filterSummary = ""
                    updateFilterSummary()
                    brandFilter = "all"
                    brandFilters.clear()
                    priceMax = 1000
                    priceMin = 0
                    brandText = ""
                    updateBrandText()
                    areaWindow.reset()
                    brandWindow.reset()
                    filterWindow.reset()
                    cacheByArea.clear()
                    serviceAdapter?.clearData()
                    // Nulling the list also makes it count as stale for the search comparison and
                    // the load step below.
                    hotels = null
                }
            }
            if (data.hasExtra("city_code")) {
                val targetCityCode = data.getStringExtra("city_code")
                // No fallback is applied here, so a null lookup result becomes the current city.
                val city = CityRepository.findCity(this, targetCityCode)
                // Only the btg and date handling depends on the code differing. The full reset
                // below runs even when the same city code comes back.
                if (targetCityCode != this.city?.code) {
                    cityChange = true
                    if (city != null && !city.has_btg) {
                        preferenceManager.setBtgMode(false)
                    }
                    val startDateStr = preferenceManager.getStartDate()
                    val startDay = Utils.parseDate(startDateStr, "yyyy年MM月dd日")
                    if (Utils.daysBetween(Calendar.getInstance(), startDay) >= 90) {
                        preferenceManager.setStartDate("")
                        preferenceManager.setEndDate("")
                    }
                }
                loadFestivalProgress()
                this.city = city
                dataManager.saveCity(this.city)
                text_city.text = this.city?.name ?: ""
                pageNo = 0
                filterCode = 0
                searchType = 4194560
                keyword = ""
                filterKey = ""
                isPoiSearch = false
                needReload = true
                updateSortAndLocation()
                selectedFilters.clear()
                filterSummary = ""
                updateFilterSummary()
                brandFilter = "all"
                brandFilters.clear()
                priceMax = 1000
                priceMin = 0
                brandText = ""
                updateBrandText()
                areaWindow.reset()
                brandWindow.reset()
                filterWindow.reset()
                cacheByArea.clear()
                serviceAdapter?.clearData()
                hotels = null
            }
            // After a city reset, searchType is already 4194560 and keyword is "". An absent
            // search_key (null) still differs from "", so this block runs anyway.
            val searchType = data.getIntExtra("search_type", 4194560)
            val searchKey = data.getStringExtra("search_key")
            if (this.searchType != searchType || this.keyword != searchKey) {
                areaWindow.reset()
                filterKey = ""
                hotels = null
                pageNo = 0
                filterCode = 0
                this.searchType = searchType
                keyword = searchKey
                isPoiSearch = data.getBooleanExtra("is_poi_search", false)
                if (this.searchType == 4194560) {
                    val latitude = data.getDoubleExtra("search_lat", 0.0)
                    // Only a positive latitude replaces the stored point. A missing extra reads as
                    // 0.0 and keeps the previous location.
                    if (latitude > 0) {
                        this.latitude = latitude
                        longitude = data.getDoubleExtra("search_lng", 0.0)
                    }
                }
                updateSortAndLocation()
                updateSearchViews()
            }
            // A new city loads its configs instead of calling loadData here. Otherwise the list is
            // fetched only if a step above marked it stale.
            if (cityChange) {
                loadCityConfigs()
            } else if (hotels == null) {
                loadData()
            }
        } else if (requestCode == 278 && resultCode == Activity.RESULT_OK && data != null) {
            // The whole result intent is handed over as is, with none of the city or search
            // handling above.
            applyIntent(data)
        } else if (requestCode == 279 && resultCode == Activity.RESULT_OK && data != null) {
            var cityChange = false
            if (data.hasExtra("supper_city_code")) {
                val city3 = City3()
                city3.name = data.getStringExtra("supper_city_name") ?: ""
                city3.pinyin = data.getStringExtra("supper_city_name") ?: ""
                city3.code = data.getStringExtra("supper_city_code") ?: ""
                city3.has_btg = data.getBooleanExtra("supper_city_btg", false)
                city3.gaode_lat = data.getDoubleExtra("supper_city_lat", 0.0)
                city3.gaode_lng = data.getDoubleExtra("supper_city_lng", 0.0)
                if (city3.code.isNotEmpty() && city3.code != city?.code) {
                    cityChange = true
                    if (city3.has_btg) {
                        preferenceManager.setBtgMode(false)
                    }
                    val startDateStr = preferenceManager.getStartDate()
                    val startDay = Utils.parseDate(startDateStr, "yyyy年MM月dd日")
                    if (Utils.daysBetween(Calendar.getInstance(), startDay) >= 90) {
                        preferenceManager.setStartDate("")
                        preferenceManager.setEndDate("")
                    }
                    loadFestivalProgress()
                    this.city = city3
                    dataManager.saveCity(this.city)
                    text_city.text = this.city?.name ?: ""
                    pageNo = 0
                    filterCode = 0
                    searchType = 4194560
                    keyword = ""
                    filterKey = ""
                    isPoiSearch = false
                    needReload = true
                    updateSortAndLocation()
                    selectedFilters.clear()
                    filterSummary = ""
                    updateFilterSummary()
                    brandFilter = "all"
                    brandFilters.clear()
                    priceMax = 1000
                    priceMin = 0
                    brandText = ""
                    updateBrandText()
                    areaWindow.reset()
                    brandWindow.reset()
                    filterWindow.reset()
                    cacheByArea.clear()
                    serviceAdapter?.clearData()
                    hotels = null
                }
            }
            if (data.hasExtra("city_code")) {
                val targetCityCode = data.getStringExtra("city_code")
                // Unlike request 277, an unknown code falls back to the saved city rather than
                // null.
                val city = CityRepository.findCity(this, targetCityCode) ?: dataManager.getCity()
                if (targetCityCode != this.city?.code) {
                    Utils.log("get city > $city")
                    cityChange = true
                    // On a city change this branch also restores the default sort, which request
                    // 277 does not.
                    sortType = "rec"
                    if (city != null) {
                        if (!city.has_btg) {
                            preferenceManager.setBtgMode(false)
                        }
                    }
                    val startDateStr = preferenceManager.getStartDate()
                    val startDay = Utils.parseDate(startDateStr, "yyyy年MM月dd日")
                    val today = Calendar.getInstance()
                    Utils.log("now " + Utils.formatDate(today, "MM-dd"))
                    Utils.log("startDate " + Utils.formatDate(startDay, "MM-dd"))
                    val daysOffset = Utils.daysBetween(today, startDay)
                    Utils.log("差 $daysOffset 天")
                    if (daysOffset >= 90) {
                        preferenceManager.setStartDate("")
                        preferenceManager.setEndDate("")
                    }
                }
                loadFestivalProgress()
                this.city = city
                dataManager.saveCity(this.city)
                text_city.text = this.city?.name ?: ""
                pageNo = 0
                filterCode = 0
                searchType = 4194560
                keyword = ""
                filterKey = ""
                isPoiSearch = false
                needReload = true
                updateSortAndLocation()
                selectedFilters.clear()
                filterSummary = ""
                updateFilterSummary()
                brandFilter = "all"
                brandFilters.clear()
                priceMax = 1000
                priceMin = 0
                brandText = ""
                updateBrandText()
                areaWindow.reset()
                brandWindow.reset()
                filterWindow.reset()
                cacheByArea.clear()
                serviceAdapter?.clearData()
                hotels = null
            }
            val searchType = data.getIntExtra("search_type", 4194560)
            val searchKey = data.getStringExtra("search_key")
            if (this.searchType != searchType || this.keyword != searchKey) {
                areaWindow.reset()
                filterKey = ""
                hotels = null
                pageNo = 0
                filterCode = 0
                this.searchType = searchType
                keyword = searchKey
                isPoiSearch = data.getBooleanExtra("is_poi_search", false)
                if (this.searchType == 4194560) {
                    val latitude = data.getDoubleExtra("search_lat", 0.0)
                    if (latitude > 0) {
                        this.latitude = latitude
                        longitude = data.getDoubleExtra("search_lng", 0.0)
                    }
                }
                updateSortAndLocation()
                updateSearchViews()
            }
            if (cityChange) {
                loadCityConfigs()
            } else if (hotels == null) {
                loadData()
            }
        } else if (requestCode == 280 && resultCode == Activity.RESULT_OK && data != null) {
            isSellBanner = data.getBooleanExtra("is_sell_banner", false)
            if (isSellBanner) {
                // The user info request is sent only when the returned flag is true. Otherwise
                // nothing happens for this result.
                userApi.getUserInfo(dataManager.getToken())
                        .enqueue(userGenerateCallback)
            }
        } else if (requestCode == 280 && resultCode == Activity.RESULT_OK) {
            // This is reached only for RESULT_OK with null data, because the branch above takes
            // every 280 result that carries data.
            loadFestivalProgress()
        }
    }

}
