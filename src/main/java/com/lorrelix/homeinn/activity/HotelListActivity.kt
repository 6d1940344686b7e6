/*
 * Hotel list screen that keeps the current search in mutable fields: city, coordinates, search
 * type and keyword, sort key, brand, price, filter and service selections, and the page number. It
 * works out its starting city, dates and selections from the launching intent or deep link. It
 * then fetches the city config, fills the sort, area, brand and filter windows and the service row
 * from it, and requests hotel pages. Every window callback, activity result and button writes the
 * fields, resets paging and calls loadData. getHotels builds a parameter map for the current
 * hotelType and searchType, and the response callbacks either replace or extend hotels before
 * refreshData renders them. The clickable flag is cleared when a request starts and set again by
 * refreshData, so only one list request runs at a time.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.an.xrecyclerview.view.XRecyclerView
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.growingio.android.sdk.autoburry.VdsAgent
import com.growingio.android.sdk.collection.GrowingIO
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.tencent.bugly.crashreport.CrashReport
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.UrlRouter
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.adapter.HotelItemAdapter
import com.lorrelix.homeinn.adapter.ServiceAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.data.PreferenceManager
import com.lorrelix.homeinn.dialog.DateChoiceDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.WeeHourDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.BusService
import com.lorrelix.homeinn.model.City3
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.model.HotelHistory
import com.lorrelix.homeinn.model.HotelListData
import com.lorrelix.homeinn.model.HotelListData.BannerItem
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.util.CityRepository
import com.lorrelix.homeinn.util.DateManager
import com.lorrelix.homeinn.util.LocationUtils
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.util.location.LocationInfo
import com.lorrelix.homeinn.window.AreaWindow
import com.lorrelix.homeinn.window.BrandWindow
import com.lorrelix.homeinn.window.FilterWindow
import com.lorrelix.homeinn.window.SortWindow
import kotlinx.android.synthetic.main.activity_hotels_list.*
import kotlinx.android.synthetic.main.activity_hotel_list.date_text
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

// Hotel list with sort, area, brand and filter windows, search, map and city shortcuts.
class HotelListActivity : BaseActivity() {

    companion object {
        const val TAG = "HotelListActivity"
    }

    /**
     * Chooses the request branch in getHotels, which endpoint and callback are used, the sale_type
     * extra sent to HotelRoomActivity, and whether the tab bar is split into 2 or 4 hit areas. The
     * date dialog header can change it at runtime.
     */
    private var hotelType: Int = 0
    /**
     * Sent as lat/lng on every list request. updateSortAndLocation overwrites latitude and
     * longitude with the device location or the city centre unless isPoiSearch is set. The area
     * window and search results can also set them.
     */
    private var latitude: Double = 0.toDouble()
    private var longitude: Double = 0.toDouble()
    /**
     * When true, latitude and longitude hold a picked point and updateSortAndLocation leaves them
     * alone. It also sorts by "dis" under the new rule and makes the adapter measure from that
     * point. onBackPressed returns it to the caller.
     */
    private var isPoiSearch: Boolean = false

    /**
     * Zero-based page sent as "page". onLoadMore increments it before the request. When a later
     * page fails, the callbacks decrement it so the next load-more asks for the same page again.
     * Every change of search, filter, sort or date sets it back to 0.
     */
    private var pageNo: Int = 0//页码

    private var city: City3? = null
    private lateinit var locationInfo: LocationInfo
    /**
     * Replaced on every successful list response, with an empty BannerItem when the server sends
     * none, and passed to the adapter by refreshData.
     */
    private var sellBanner: BannerItem? = null
    /**
     * Ad hotels for the list. Page 0 replaces them and later pages append through appendHotelLists
     * after their positions are shifted.
     */
    private var ads: Array<Hotel>? = null
    /**
     * Set from the "is_sell_banner" extra of a request-280 result; when true, the user profile is
     * fetched again.
     */
    private var isSellBanner: Boolean = false
    private var serviceAdapter: ServiceAdapter? = null

    @JvmField
    var _nbs_trace: NBSTraceUnit? = null

    /**
     * Holds the rows shown. refreshData treats null as a network error and an empty array as "no
     * hotels", so the callbacks set null for transport failures on page 0 and an empty array for
     * server-side rejections.
     */
    private var hotels: Array<Hotel>? = null//酒店列表
    private lateinit var hotelItemAdapter: HotelItemAdapter
    private lateinit var toast: HomeInnToastDialog
    private var dateChoiceDialog: DateChoiceDialog? = null
    private lateinit var inflater: LayoutInflater

    private lateinit var hotelApi: HotelAPIService
    private lateinit var userApi: UserAPIService
    private lateinit var sortWindow: SortWindow
    private lateinit var filterWindow: FilterWindow
    private lateinit var brandWindow: BrandWindow
    private lateinit var areaWindow: AreaWindow

    private lateinit var preferenceManager: PreferenceManager
    private lateinit var dataManager: DataManager
    /**
     * Booking dates from DateManager. setupToolbar reads elements 1 and 2 with !!, so
     * loadFestivalProgress always assigns it just before calling setupToolbar.
     */
    private var mDate: Array<Calendar>? = null
    private var needTop: Boolean = false
    private var headerOffset: Int = 0
    private var newRule: Boolean = false
    private var itemOffset: Int = 0
    /**
     * Last city config returned by getCityConfigs. handleHotelData reads the services, filter,
     * brand and area arrays from it.
     */
    private var cityConfig: JsonObject? = JsonObject()
    private var brandConfigs = HashMap<String, JsonObject>()
    private var priceConfigs = HashMap<String, JsonObject>()
    private var areaConfigs = HashMap<String, JsonObject>()
    private var tags = ArrayList<String>()
    private var metrics = DisplayMetrics()
    private var distance: Int = 1000
    private var cityCode: String = ""

    /**
     * Its meaning depends on searchType: it is sent as "region" for 4194561, "landmark" for
     * 4194562/4194563 and "distance_range" for 4194564. For 4194560 with isPoiSearch it is only
     * shown in the search box.
     */
    private var keyword: String? = ""
    private var arekey: String = ""
    /**
     * Only forwarded to the map screen as "default_sort". sortType holds the key actually sent,
     * and sortLabel lists the keys that have labels.
     */
    private var defaultSort: String = "rec"
    private var sortType: String = "rec"
    private var brand: String = "all"
    private var filter: String = ""

    private var loaded = true

    /**
     * Device location, read again from dataManager in onCreate and onResume. Code that
     * dereferences it with !! first checks LocationUtils.isNearCity.
     */
    private var location: LocationInfo? = null
    private var dateDialog: DateChoiceDialog? = null
    private var calendars: Array<Calendar>? = null
    /**
     * Brand code mapped to that brand's JSON object. Its keys are joined into brandFilter. It
     * travels to and from the map screen as a map of JSON strings.
     */
    private var brandFilters = HashMap<String, JsonObject>()
    /**
     * Selected filters keyed by title; updateFilterSummary joins the keys into filterSummary.
     */
    private var selectedFilters = HashMap<String, JsonObject>()
    /**
     * Selected services keyed by their "parameter" value. In getHotels the keys become the
     * comma-separated "services" parameter.
     */
    private var cacheByArea = HashMap<String, JsonObject>()
    /**
     * Service parameters from the deep link's tagString. They preselect matching services in
     * handleHotelData and are the fallback "services" value for the regular 4194560 request.
     */
    private var selectedParameters = ArrayList<String>()
    /**
     * Set by every change that restarts at page 0. refreshData scrolls the list to the top once
     * and clears it, so load-more pages keep the scroll position.
     */
    private var needReload = false
    private var displayMetrics = DisplayMetrics()

    /**
     * priceMin 0 together with priceMax 1000 means no price limit; the price parameters are sent
     * only when either one differs.
     */
    private var priceMin = 0

    private var priceMax = 1000
    private var brandText = ""

    //搜索类型，4194564 附近
    private var searchType = 0
    /**
     * Key picked in the area window. A non-empty value marks position_text as selected in
     * updateSearchViews.
     */
    private var filterKey = ""
    private var brandFilter: String = "all"  //连锁品牌，"all"表示不限

    /**
     * Sent as "is_rec". Any change of criteria resets it to 0, and hotelsCallback copies the
     * response's is_rec into it, so the next page sends back what the server returned. It is also
     * passed to the adapter.
     */
    private var filterCode = 0
    /**
     * Comma-joined titles of selectedFilters, sent as "filter".
     */
    private var filterSummary = ""
    /**
     * False while a list request is running. It blocks the search box, map button and tabs, and
     * turns loadData into a loading-state update only. refreshData sets it back to true.
     */
    private var clickable = true
    /**
     * 标记城市是否使用新的推荐排序规则，来自接口参数
     */
    private var newRecRuleCity = false


    /**
     * Runs after the sell-banner web page returns. A successful profile with result_code 0 is
     * merged into the stored user and the list is reloaded, so account_level and tags reflect the
     * new profile. Failures and non-zero result codes are ignored.
     */
    private val userGenerateCallback = object : Callback<ApiResponse<UserInfo>> {

        override fun onFailure(call: Call<ApiResponse<UserInfo>>?, t: Throwable?) {}

        override fun onResponse(call: Call<ApiResponse<UserInfo>>?, response: Response<ApiResponse<UserInfo>>?) {
            if (response != null && response.isSuccessful) {
                val responseBody = response.body()
                if (responseBody != null) {
                    if (responseBody.result_code == 0) {
                        val userInfo = response.body()?.data
                        if (userInfo != null) {
                            val newUser = Utils.mergeUser(dataManager.getUser(), userInfo, 0)
                            dataManager.saveUser(newUser)
                            loadData()
                        } else {
                            toast.show(R.string.warning_user_generate_failed)
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles getHotelList responses for hotel types 0 and 12288. Page 0 replaces hotels and ads;
     * later pages are appended. A rejected later page rolls pageNo back and shows a toast, while a
     * rejected page 0 yields an empty list with the server message as the notice. Each path ends
     * with the page-view event and refreshData.
     */
    private var hotelsCallback = object : Callback<ApiResponse<HotelListData>> {
        override fun onResponse(call: Call<ApiResponse<HotelListData>>?, response: Response<ApiResponse<HotelListData>>) {
            var notice = ""
            if (response.isSuccessful) {
                val hotelResponse = response.body()
                if (hotelResponse != null && hotelResponse.result_code == 0) {
                    val hotelListData = hotelResponse.data
                    if (hotelListData != null) {
                        // The server's is_rec is kept in filterCode so the following page request
                        // sends it back.
                        filterCode = hotelListData.is_rec
                        sellBanner = hotelListData.sell_banner ?: BannerItem()
                        var hotelsAroundBrand: Array<Hotel>? = null
                        val currentCityHotels = hotelListData.hotels
                        val hotelsFromAllCity = hotelListData.rec_hotels
                        // Current-city hotels take priority and rec_hotels are used only when
                        // those are empty. Load-more is enabled only when this page has more than
                        // 8 rows: 10 rows enables it, 8 disables it. If both arrays are empty,
                        // hotelsAroundBrand stays null.
                        if (currentCityHotels != null && currentCityHotels.isNotEmpty()) {
                            hotelsAroundBrand = currentCityHotels
                            (findViewById<View>(R.id.hotel_item_list) as XRecyclerView).setPullLoadMoreEnable(currentCityHotels.size > 8)
                        } else {
                            if (hotelsFromAllCity != null && hotelsFromAllCity.isNotEmpty()) {
                                hotelsAroundBrand = hotelsFromAllCity
                                (findViewById<View>(R.id.hotel_item_list) as XRecyclerView).setPullLoadMoreEnable(hotelsFromAllCity.size > 8)
                            }
                        }
                        var adHotels: Array<Hotel>? = null
                        val listAds = hotelListData.list_ads
                        if (listAds != null && listAds.isNotEmpty()) {
                            adHotels = listAds
                        }
                        // Page 0 replaces the list and ads outright. Later pages go through
                        // appendHotelLists, which concatenates onto what is already held.
                        if (pageNo <= 0) {
                            hotels = hotelsAroundBrand
                            ads = adHotels
                        } else {
                            // ad positions are offset by the page already loaded
                            if (adHotels != null) {
                                for (hotel in adHotels) {
                                    // With pageNo 2, an ad whose location_num is 3 becomes 2 * 10
                                    // + 3 = 23.
                                    hotel.location_num = pageNo * 10 + hotel.location_num
                                }
                            }
                            appendHotelLists(hotelsAroundBrand, adHotels)
                        }
                    } else {
                        // Result code 0 but no data. A later page is rolled back so load-more
                        // retries it, and the first page shows the server's result text as the
                        // empty-list notice.
                        if (pageNo > 0) {
                            pageNo--
                            toast.show(hotelResponse.result)
                        } else {
                            notice = hotelResponse.result ?: ""
                            hotels = arrayOf()
                        }
                    }
                } else {
                    // Non-zero result code or empty body, handled the same way as missing data.
                    if (pageNo > 0) {
                        pageNo--
                        toast.show(hotelResponse?.result)
                    } else {
                        notice = hotelResponse?.result ?: ""
                        hotels = arrayOf()
                    }
                }
            } else {
                // HTTP-level failure. On page 0 hotels becomes null, so refreshData shows the
                // network error state. On later pages the list is kept, a toast is shown and
                // pageNo is rolled back.
                if (pageNo <= 0) {
                    hotels = null
                } else {
                    toast.show(R.string.label_api_no_response)
                    pageNo--
                }
            }
            // Tracks the keyword and the row count. When hotels is null, hotels?.size.toString()
            // gives the text "null".
            GrowingIO.getInstance().track("jdlbPageview", JSONObject().put("sousuoci_var", keyword).put("sousuogs_var", hotels?.size.toString()))
            refreshData(hotels, sortType, notice)
        }

        // Transport failure, such as no connection. It follows the same paging rules as an HTTP
        // failure, with an empty notice.
        override fun onFailure(call: Call<ApiResponse<HotelListData>>?, t: Throwable?) {
            if (pageNo == 0) {
                hotels = null
            } else {
                toast.show(R.string.label_api_no_response)
                pageNo--
            }
            refreshData(hotels, sortType, "")
        }
    }

    /**
     * This handles responses that are a bare hotel array, with no ads or banner. Paging rules
     * match hotelsCallback.
     */
    private var hourListCallback = object : Callback<ApiResponse<Array<Hotel>>> {

        // Same rollback rules as hotelsCallback's onFailure.
        override fun onFailure(call: Call<ApiResponse<Array<Hotel>>>?, t: Throwable?) {
            if (pageNo == 0) {
                hotels = null
            } else {
                toast.show(R.string.label_api_no_response)
                pageNo--
            }
            refreshData(hotels, sortType, "")
        }

        // Load-more is set before branching, from this response alone: it is enabled only when the
        // page is accepted and has more than 8 hotels.
        override fun onResponse(call: Call<ApiResponse<Array<Hotel>>>?, response: Response<ApiResponse<Array<Hotel>>>?) {
            val xRecyclerView = findViewById<View>(R.id.hotel_item_list) as XRecyclerView
            val hotelResponse = if (response != null && response.isSuccessful) response.body() else null
            val newHotels = if (hotelResponse != null && hotelResponse.result_code == 0) hotelResponse.data else null
            xRecyclerView.setPullLoadMoreEnable(newHotels != null && newHotels.size > 8)
            var notice = ""
            if (response != null && response.isSuccessful) {
                if (hotelResponse != null && hotelResponse.result_code == 0) {
                    if (newHotels != null) {
                        // There are no ads here, so appendHotelLists only extends hotels.
                        if (pageNo <= 0) {
                            hotels = newHotels
                        } else {
                            appendHotelLists(newHotels)
                        }
                    } else {
                        if (pageNo > 0) {
                            pageNo--
                            toast.show(hotelResponse.result)
                        } else {
                            notice = hotelResponse.result ?: ""
                            hotels = arrayOf()
                        }
                    }
                } else {
                    if (pageNo > 0) {
                        pageNo--
                        toast.show(hotelResponse?.result)
                    } else {
                        notice = hotelResponse?.result ?: ""
                        hotels = arrayOf()
                    }
                }
            } else {
                if (pageNo <= 0) {
                    hotels = null
                } else {
                    toast.show(R.string.label_api_no_response)
                    pageNo--
                }

            }
            GrowingIO.getInstance().track("jdlbPageview", JSONObject().put("sousuoci_var", keyword).put("sousuogs_var", hotels?.size.toString()))
            refreshData(hotels, sortType, notice)
        }
    }

    init {
        isNeedPV = true
    }

    /**
     * Order matters here. hotelItemAdapter and all four windows must exist before the
     * updateSortAndLocation call near the end, because it uses the adapter and sortWindow.
     * loadCityConfigs, called last, starts the first load chain.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hotels_list)
        preferenceManager = PreferenceManager(this)
        dataManager = DataManager(this)
        // displayMetrics supplies the adapter, the 21dp icon size and the screen width used to
        // turn outside touches into tab indexes.
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        hotelApi = ApiFactory.create(
            HotelAPIService::class.java,
            dataManager, true
        )
        userApi = ApiFactory.create(
            UserAPIService::class.java,
            dataManager, true
        )
        toast = HomeInnToastDialog(this)
        inflater = LayoutInflater.from(this)
        location = dataManager.getLocation()
        isPoiSearch = intent.getBooleanExtra("is_poi_search", false)
        latitude = intent.getDoubleExtra("lat", 0.0)
        longitude = intent.getDoubleExtra("lng", 0.0)
        keyword = intent.getStringExtra("key")
        // Defaults when the extras are missing: search type 4194560 and hotel type 0.
        searchType = intent.getIntExtra("redirect_type", 4194560)
        hotelType = intent.getIntExtra("hotel_type", 0)
        // 从Router跳转过来
        if (intent.hasExtra("from_router") && intent.getBooleanExtra("from_router", false)) {
            val cityCode = intent.getStringExtra("citycode")
            city = CityRepository.getCityByCode(this, cityCode)
            if (cityCode.isEmpty() || city == null) {
                city = dataManager.getCurrentCity() ?: City3().apply {
                    name = "上海"
                    code = "0210"
                }
            }
        } else {
            city = intent.getSerializableExtra("city_item") as City3?
        }
        // A deep-link URI overrides the city, can set the booking dates and can preselect services
        // through tagString.
        val uri = intent.data
        if (uri != null) {
            val cityCode = uri.getQueryParameter("city_code") ?: ""
            city = CityRepository.getCityByCode(this@HotelListActivity, cityCode)
            if (city == null) {
                city = dataManager.getCurrentCity()
            }
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
            val start_date = uri.getQueryParameter("start_date")
            val end_date = uri.getQueryParameter("end_date")
            if (!start_date.isNullOrEmpty() && !end_date.isNullOrEmpty()) {
                val startDate = format.parse(start_date)
                val endDate = format.parse(end_date)
                // Dates are applied only when start is before end and start is after element 0 of
                // DateManager.getCurrentDate(). For example, 2 to 4 days ahead is accepted, while
                // a start equal to or after the end is ignored.
                if (startDate.time < endDate.time && startDate.time > DateManager.getCurrentDate()[0].time.time) {
                    val startCal = Calendar.getInstance()
                    val endCal = Calendar.getInstance()
                    startCal.time = startDate
                    endCal.time = endDate
                    DateManager.setDates(startCal, endCal)
                }
            }
            val tagString = uri.getQueryParameter("tagString")
            // For example, "a,b" becomes ["a", "b"] and "a" becomes ["a"]; an absent tagString
            // leaves the selection empty.
            if (tagString != null) {
                if (tagString.contains(",")){
                    selectedParameters = tagString.split(",") as ArrayList<String>
                }else{
                    selectedParameters = arrayListOf(tagString)
                }
            }
        } else {
            // Without a deep link, a passed city with no pinyin or a zero coordinate is replaced
            // by the saved current city or the hard-coded City3.
            if (city == null || city!!.pinyin.isNullOrEmpty()) {
                city = dataManager.getCurrentCity() ?: City3().apply {
                    name = "上海"
                    code = "0210"
                }
            } else if (city!!.gaode_lng == 0.0 || city!!.gaode_lat == 0.0) {
                city = dataManager.getCurrentCity() ?: City3().apply {
                    name = "上海"
                    code = "0210"
                }
            }
        }
        brandFilters = HashMap()
        // The brands the starting screen chose (values are JSON object strings), as applyIntent
        // reads them; none gives "all", the same rule the brand window callback applies.
        (intent.getSerializableExtra("sel_brand") as HashMap<String, String>?)?.forEach { (k, v) -> brandFilters[k] = JsonParser().parse(v).asJsonObject }
        brandFilter = if (brandFilters.isNotEmpty()) {
            brandFilters.keys.joinToString(",")
        } else {
            "all"
        }
        // An explicit "fav_sort" extra wins. Otherwise "dis" is used when the device is near the
        // city and "rec" when it is not. updateSortAndLocation may still override this later.
        sortType = intent.getStringExtra("fav_sort") ?: if (LocationUtils.isNearCity(location, city)) "dis" else "rec"
        // Puts search, sort, brand, price, filter and service selections back to their defaults,
        // resets the windows and reloads. It reads areaWindow and the other lateinit windows,
        // which are assigned later in onCreate. It is only invoked through the adapter's
        // filter-reset callback, after onCreate has finished.
        val resetToMerchantState = {
            hotels = null
            pageNo = 0
            filterCode = 0
            searchType = 4194560
            keyword = ""
            filterKey = ""
            isPoiSearch = false
            needReload = true
            updateSortAndLocation()
            updateSearchViews()
            selectedFilters.clear()
            filterSummary = ""
            updateFilterSummary()
            brandFilter = "all"
            brandFilters.clear()
            priceMax = 1000
            priceMin = 0
            brandText = ""
            areaWindow.reset()
            brandWindow.reset()
            filterWindow.reset()
            updateBrandText()
            serviceAdapter?.clearSelection()
            loadData()
        }
        // A tap on a hotel records history, tracks the booking event and opens HotelRoomActivity
        // with request 280. Type 8192 adds sale_type 1, type 12288 adds sale_type 3, and any other
        // hotelType opens nothing.
        hotelItemAdapter = HotelItemAdapter(this, displayMetrics, { hotel, fl ->
            CityRepository.addHotelHistory(this, HotelHistory.toHistory(hotel))
            GrowingIO.getInstance().track(
                "book_hotel",
                JSONObject().put("hotel_id", hotel.hotel_code).put("hotel_name", hotel.name)
            )
            when (hotelType) {
                0 -> {
                    val intent = Intent(this, HotelRoomActivity::class.java)
                    intent.putExtra("hotel_code", hotel.hotel_code)
                    intent.putExtra("hotel_name", hotel.name)
                    intent.putExtra("hotel_dis", fl)
                    startActivityForResult(intent, 280)
                }
                8192 -> {
                    val intent = Intent(this, HotelRoomActivity::class.java)
                    intent.putExtra("hotel_code", hotel.hotel_code)
                    intent.putExtra("hotel_name", hotel.name)
                    intent.putExtra("sale_type", 1)
                    intent.putExtra("hotel_dis", fl)
                    startActivityForResult(intent, 280)
                }
                12288 -> {
                    val intent = Intent(this, HotelRoomActivity::class.java)
                    intent.putExtra("hotel_code", hotel.hotel_code)
                    intent.putExtra("hotel_name", hotel.name)
                    intent.putExtra("sale_type", 3)
                    intent.putExtra("hotel_dis", fl)
                    startActivityForResult(intent, 280)
                }
            }
        }).setOnBannerClick { it ->
            if (!it.android_url.isNullOrBlank()) {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("url_data", it.android_url)
                intent.putExtra("need_token", it.redirect_type == "oauth2")
                intent.putExtra("is_sell_banner", true)
                startActivityForResult(intent, 280)
            }
        }.setOnHotelLinkClick { it ->
            UrlRouter.open(this, it.android_url)
        }.setOnFilterReset {
            resetToMerchantState()
        }
        // Pull-to-refresh stays off. Load-more starts off and is switched on only by a response
        // with more than 8 rows.
        hotel_item_list.setLayoutManager(LinearLayoutManager(this))
        hotel_item_list.setPullRefreshEnable(false)
        hotel_item_list.setPullLoadMoreEnable(false)
        hotel_item_list.setSwipeEnable(false)
        hotel_item_list.setAdapter(hotelItemAdapter)
        hotel_item_list.setPullRefreshListener(object : XRecyclerView.OnPullRefreshListener {
            override fun onLoadMore() {
                // pageNo is raised before the request. The callbacks lower it again when that page
                // fails.
                this@HotelListActivity.pageNo++
                loadData()
            }
            override fun onRefresh() {}
        })
        // Scales 21dp to pixels for a square icon; at density 3.0 that is 63 × 63 px.
        val drawable = ResourcesCompat.getDrawable(resources, R.drawable.search_icon, theme)
        drawable?.setBounds(
            0,
            0,
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                21f,
                displayMetrics
            ).toInt(),
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                21f,
                displayMetrics
            ).toInt()
        )
        type_des_text.setCompoundDrawables(drawable, null, null, null)
        type_des_text.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                // Opens the search screen with request 277 only when no request is running. For
                // searchType 4194564 the keyword goes out as "search_distance" instead of "key".
                if (clickable) {
                    Analytics.track("book_search")
                    val intent = Intent(this@HotelListActivity, SearchFilterActivity::class.java)
                    if (searchType != 4194564) {
                        intent.putExtra("key", keyword)
                    } else {
                        intent.putExtra("search_distance", keyword)
                    }
                    intent.putExtra("hotel_type", hotelType)
                    intent.putExtra("lat", latitude)
                    intent.putExtra("lng", longitude)
                    intent.putExtra("searchType", searchType)
                    startActivityForResult(intent, 277)
                }
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        search_del_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                // Clears the search back to the default search type. A "dis" sort falls back to
                // "rec", though updateSortAndLocation may set "dis" again when a location is
                // usable.
                search_del_btn.visibility = View.GONE
                filterKey = ""
                pageNo = 0
                filterCode = 0
                needReload = true
                isPoiSearch = false
                searchType = 4194560
                keyword = ""
                areaWindow.reset()
                if (sortType == "dis") {
                    sortType = "rec"
                }
                updateSortAndLocation()
                updateSearchViews()
                loadData()
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        back_btn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                onBackPressed()
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        // The selection maps are passed to the map screen with each JsonObject stored as its JSON
        // text. applyIntent parses them back with JsonParser when the map returns with request
        // 278.
        btn_hotel_map.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                if (clickable) {
                    val intent = Intent(
                        this@HotelListActivity,
                        HotelMapActivity::class.java
                    )
                    val bundle = Bundle()
                    val endCache = HashMap<String, String>()
                    for (key in cacheByArea.keys) {
                        endCache[key] = cacheByArea[key].toString()
                    }
                    bundle.putSerializable("sel_service", endCache)
                    //品牌多选
                    val brandCache = HashMap<String, String>()
                    for (key in brandFilters.keys) {
                        brandCache[key] = brandFilters[key].toString()
                    }
                    bundle.putSerializable("sel_brand", brandCache)
                    val filerCache = HashMap<String, String>()
                    for (key in selectedFilters.keys) {
                        filerCache[key] = selectedFilters[key].toString()
                    }
                    bundle.putSerializable("sel_filter", filerCache)
                    intent.putExtras(bundle)
                    intent.putExtra("sort", sortType)
                    intent.putExtra("default_sort", defaultSort)
                    intent.putExtra("hotel_type", hotelType)
                    intent.putExtra("redirect_type", searchType)
                    intent.putExtra("price_max", priceMax)
                    intent.putExtra("price_min", priceMin)
                    intent.putExtra("range_desc", brandText)
                    startActivityForResult(intent, 278)
                }
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        text_city.text = city?.name
        // Opens city selection with request 279, passing the current coordinates and hotelType.
        text_city.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                val intent = Intent(this@HotelListActivity, CityChoiceActivity::class.java)
                intent.putExtra("hotel_type", hotelType)
                intent.putExtra("lat", latitude)
                intent.putExtra("lng", longitude)
                intent.putExtra("choice_model", 2)
                startActivityForResult(intent, 279)
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        dateDialog = DateChoiceDialog(this)
        // Any dismissal of the date dialog reloads the booking dates, the toolbar and page 0 of
        // the list.
        dateDialog?.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface) {
                pageNo = 0
                filterCode = 0
                needReload = true
                calendars = null
                hotels = null
                loadFestivalProgress()
                loadData()
            }
        })
        // A new sort key restarts at page 0 and reloads. It does not go through
        // updateSortAndLocation, so the chosen key is sent as is.
        sortWindow = SortWindow(this, { it ->
            sort_arrow.isSelected = false
            sort_text.isSelected = false
            sortType = it
            pageNo = 0
            filterCode = 0
            needReload = true
            sort_text?.setText(sortLabel(sortType))
            sort_text?.isSelected = true
            loadData()
        })
        // Turns a touch outside the sort window into a tab index. With a 1080px-wide screen and 4
        // tabs each tab is 270px, so x = 600 gives index 2. Only touches above the bottom of
        // layout_group count. With 2 tabs (type 8192), index 1 is the brand tab.
        sortWindow.setOnOutsideTouch { x, y ->
            val w = if (hotelType == 8192) {
                2
            } else {
                4
            }
            val index = x / (displayMetrics.widthPixels / w)
            if (y < layout_group.height) {
                when (index) {
                    1 -> if (hotelType == 8192) {
                        brand_arrow.isSelected = true
                        brand_text.isSelected = true
                        brandWindow.setPrice(priceMax, priceMin)
                        brandWindow.setSelected(brandFilters)
                        brandWindow.show(layout_group, main_content)
                    } else if (areaWindow.canShow()) {
                        position_arrow.isSelected = true
                        position_text.isSelected = true
                        areaWindow.show(layout_group, main_content)
                    }
                    2 -> if (hotelType != 8192) {
                        brand_arrow.isSelected = true
                        brand_text.isSelected = true
                        brandWindow.setPrice(priceMax, priceMin)
                        brandWindow.setSelected(brandFilters)
                        brandWindow.show(layout_group, main_content)
                    }
                    3 -> if (filterWindow.canShow() && hotelType != 8192) {
                        filter_arrow.isSelected = true
                        filter_text.isSelected = true
                        filterWindow.setSelected(selectedFilters)
                        filterWindow.show(layout_group, main_content)
                    }
                }
            }
        }
        sortWindow.setSort(sortType)
        // The area type decides the coordinates. For 4194560, a picked point (both values
        // non-zero) makes it a POI search; otherwise the device location is used when near the
        // city, and the city centre when not. For 4194564, the device location is used when near
        // the city and the current coordinates are kept otherwise. Any other type zeroes the
        // coordinates.
        areaWindow = AreaWindow(this, { key, type, lng, lat ->
            position_arrow.isSelected = false
            position_text.isSelected = false
            keyword = key
            filterKey = key
            searchType = type
            filterCode = 0
            pageNo = 0
            needReload = true
            when (type) {
                4194560 -> {
                    if (lat != 0.0 && lng != 0.0) {
                        latitude = lat
                        longitude = lng
                        isPoiSearch = true
                    } else if (LocationUtils.isNearCity(location, city)) {
                        latitude = location!!.latitude
                        longitude = location!!.longitude
                    } else {
                        latitude = if (city != null) city!!.gaode_lat else latitude
                        longitude = if (city != null) city!!.gaode_lng else longitude
                    }
                }
                4194564 -> {
                    if (LocationUtils.isNearCity(location, city)) {
                        latitude = location!!.latitude
                        longitude = location!!.longitude
                    }
                    isPoiSearch = false
                }
                else -> {
                    latitude = 0.0
                    longitude = 0.0
                    isPoiSearch = false
                }
            }
            updateSortAndLocation()
            updateSearchViews()
            loadData()
        })
        areaWindow.setOnOutsideTouch { x, y ->
            val index = x / (displayMetrics.widthPixels / 4)
            if (y < layout_group.height) {
                when (index) {
                    0 -> {
                        sort_arrow.isSelected = true
                        sort_text.isSelected = true
                        sortWindow.setSort(sortType)
                        sortWindow.show(layout_group, main_content)
                    }
                    2 -> {
                        brand_arrow.isSelected = true
                        brand_text.isSelected = true
                        brandWindow.setPrice(priceMax, priceMin)
                        brandWindow.setSelected(brandFilters)
                        brandWindow.show(layout_group, main_content)
                    }
                    3 -> if (filterWindow.canShow()) {
                        filter_arrow.isSelected = true
                        filter_text.isSelected = true
                        filterWindow.setSelected(selectedFilters)
                        filterWindow.show(layout_group, main_content)
                    }
                }
            }
        }
        // The window returns brands, price bounds and a label. An empty brand map becomes "all",
        // and the list restarts at page 0.
        brandWindow = BrandWindow(this, hotelType, { brands, max, min, desc ->
            brand_arrow.isSelected = false
            brand_text.isSelected = false
            brandFilters = brands
            brandFilter = if (brandFilters.isNotEmpty()) {
                brandFilters.keys.joinToString(",")
            } else {
                "all"
            }
            priceMax = max
            priceMin = min
            brandText = desc
            updateBrandText()
            pageNo = 0
            filterCode = 0
            needReload = true
            loadData()
        })
        brandWindow.setOnOutsideTouch { x, y ->
            val w = if (hotelType == 8192) {
                2
            } else {
                4
            }
            val index = x / (displayMetrics.widthPixels / w)
            if (y < layout_group.height) {
                when (index) {
                    0 -> {
                        sort_arrow.isSelected = true
                        sort_text.isSelected = true
                        sortWindow.setSort(sortType)
                        sortWindow.show(layout_group, main_content)
                    }
                    1 -> if (areaWindow.canShow() && hotelType != 8192) {
                        position_arrow.isSelected = true
                        position_text.isSelected = true
                        areaWindow.show(layout_group, main_content)
                    }
                    3 -> if (filterWindow.canShow() && hotelType != 8192) {
                        filter_arrow.isSelected = true
                        filter_text.isSelected = true
                        filterWindow.setSelected(selectedFilters)
                        filterWindow.show(layout_group, main_content)
                    }
                }
            }
        }
        // The new filter map replaces the old one and the summary is rebuilt before the page-0
        // reload.
        filterWindow = FilterWindow(this, {
            filter_arrow.isSelected = false
            filter_text.isSelected = false
            selectedFilters = it
            pageNo = 0
            filterCode = 0
            needReload = true
            updateFilterSummary()
            loadData()
        })
        filterWindow.setOnOutsideTouch { x, y ->
            val index = x / (displayMetrics.widthPixels / 4)
            if (y < layout_group.height) {
                when (index) {
                    0 -> {
                        sort_arrow.isSelected = true
                        sort_text.isSelected = true
                        sortWindow.setSort(sortType)
                        sortWindow.show(layout_group, main_content)
                    }
                    1 -> if (areaWindow.canShow()) {
                        position_arrow.isSelected = true
                        position_text.isSelected = true
                        areaWindow.show(layout_group, main_content)
                    }
                    2 -> {
                        brand_arrow.isSelected = true
                        brand_text.isSelected = true
                        brandWindow.setPrice(priceMax, priceMin)
                        brandWindow.setSelected(brandFilters)
                        brandWindow.show(layout_group, main_content)
                    }
                }
            }
        }
        // A service tap replaces the whole selection map and reloads from page 0.
        serviceAdapter = ServiceAdapter({ it ->
            cacheByArea = it
            filterCode = 0
            pageNo = 0
            needReload = true
            loadData()
        })
        brand_group.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                // Each tab opens its window only when no request is running. The area and filter
                // tabs also need canShow().
                if (clickable) {
                    brand_arrow.isSelected = true
                    brand_text.isSelected = true
                    brandWindow.setPrice(priceMax, priceMin)
                    brandWindow.setSelected(brandFilters)
                    brandWindow.show(layout_group, main_content)
                }
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        sort_group.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                if (clickable) {
                    sort_arrow.isSelected = true
                    sort_text.isSelected = true
                    sortWindow.setSort(sortType)
                    sortWindow.show(layout_group, main_content)
                }
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        filter_group.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                if (clickable && filterWindow.canShow()) {
                    filter_arrow.isSelected = true
                    filter_text.isSelected = true
                    filterWindow.setSelected(selectedFilters)
                    filterWindow.show(layout_group, main_content)
                }
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        position_group.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                if (clickable && areaWindow.canShow()) {
                    position_arrow.isSelected = true
                    position_text.isSelected = true
                    areaWindow.show(layout_group, main_content)
                }
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        service_rv.setLayoutManager(
            LinearLayoutManager(
                this,
                LinearLayoutManager.HORIZONTAL,
                false
            )
        )
        service_rv.setAdapter(serviceAdapter)
        // Sets up the sort label, brand label and search box, then starts the config request that
        // ends in the first list load.
        updateSortAndLocation()
        updateBrandText()
        updateSearchViews()
        loadCityConfigs()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Always finishes with RESULT_OK, returning the POI flag and the city code for the caller to
     * pick up.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("is_poi_search", isPoiSearch)
        intent.putExtra("city_code", city?.code)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Feeds the config arrays into the filter, brand and area windows. It hides the filter and
     * position tabs for type 8192 and shows the service row only for type 0 when there are
     * services. It then refreshes the sort and location state and loads the list.
     */
    private fun handleHotelData(hotelListData: JsonObject?) {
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
        if (hotelType == 0) {
            if (services.size() > 0) {
                serviceAdapter?.setServices(services)
                // Services named in the deep link's tagString are copied into cacheByArea so they
                // show as selected and are sent in the request.
                if (selectedParameters.isNotEmpty()) {
                    // keep the previously selected services marked
                    services.forEach {
                        val service = it.asJsonObject
                        if (selectedParameters.contains(service["parameter"].asString)) {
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
        updateSortAndLocation()
        loadData()
    }


    /**
     * Called with true as a request starts and with false when it ends. Page 0 hides the list
     * behind a progress status, while later pages keep it visible. It passes false to
     * serviceAdapter.setLoading when a request starts and true when it ends.
     */
    private fun setLoadingState(loadMore: Boolean) {
        if (loadMore) {
            if (pageNo == 0) {
                findViewById<XRecyclerView>(R.id.hotel_item_list).visibility = View.INVISIBLE
                showStatus(STATUS_PROGRESS)
            } else {
                findViewById<XRecyclerView>(R.id.hotel_item_list).visibility = View.VISIBLE
                showStatus(STATUS_DONE)
            }
            serviceAdapter?.setLoading(false)
        } else {
            serviceAdapter?.setLoading(true)
            findViewById<XRecyclerView>(R.id.hotel_item_list).visibility = View.VISIBLE
            showStatus(STATUS_DONE)
        }
    }

    /**
     * Results are dispatched by request code: 277 is the search screen, 278 the map, 279 the city
     * chooser and 280 the room and web pages.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //选择城市或者搜索
        if (requestCode == 277 && resultCode == Activity.RESULT_OK && data != null) {
            var cityChange = false
            // The "supper_city_*" extras build a City3 directly, with its pinyin set from the same
            // name extra.
            if (data.hasExtra("supper_city_code")) {
                val city3 = City3()
                city3.name = data.getStringExtra("supper_city_name") ?: ""
                city3.pinyin = data.getStringExtra("supper_city_name") ?: ""
                city3.code = data.getStringExtra("supper_city_code") ?: ""
                city3.has_btg = data.getBooleanExtra("supper_city_btg", false)
                city3.gaode_lat = data.getDoubleExtra("supper_city_lat", 0.0)
                city3.gaode_lng = data.getDoubleExtra("supper_city_lng", 0.0)
                // A different city code resets all selections and coordinates. A stored start date
                // 90 or more days from today is cleared: 95 days clears it, 30 days keeps it.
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
            // Unlike the block above, the reset here runs whenever "city_code" is present, even
            // for the same city. Only the btg and start-date checks depend on the code changing.
            if (data.hasExtra("city_code")) {
                val targetCityCode = data.getStringExtra("city_code")
                val city = CityRepository.findCity(this, targetCityCode)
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
            val searchType = data.getIntExtra("search_type", 4194560)
            val searchKey = data.getStringExtra("search_key")
            // A search result is applied only when its type or key differs from the current one.
            // For type 4194560 its coordinates are taken only when the latitude is above 0.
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
            // A city change reloads the config, which then loads the list through handleHotelData.
            // Otherwise the list loads only when one of the steps above cleared hotels.
            if (cityChange) {
                loadCityConfigs()
            } else if (hotels == null) {
                loadData()
            }
        } else if (requestCode == 278 && resultCode == Activity.RESULT_OK && data != null) {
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
                // Unlike request 277, an unknown code falls back to dataManager.getCity(), and a
                // change of code forces the "rec" sort.
                val city = CityRepository.findCity(this, targetCityCode) ?: dataManager.getCity()
                if (targetCityCode != this.city?.code) {
                    Utils.log("get city > $city")
                    cityChange = true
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
            // A returning sell-banner page triggers a profile refresh; other 280 results that
            // carry data do nothing.
            isSellBanner = data.getBooleanExtra("is_sell_banner", false)
            if (isSellBanner) {
                userApi.getUserInfo(dataManager.getToken())
                        .enqueue(userGenerateCallback)
            }
        } else if (requestCode == 280 && resultCode == Activity.RESULT_OK) {
            // A 280 result with no data only refreshes the booking dates and the toolbar.
            loadFestivalProgress()
        }
    }

    /**
     * Applies the map screen's result. It takes the city dataManager now holds, clears the search,
     * and restores the brand, filter and service selections from their JSON-string maps. It
     * reloads the config when the city changed and only the list when it did not.
     */
    private fun applyIntent(intent: Intent) {
        val oldCityCode = city?.code
        city = dataManager.getCity()
        text_city?.text = city?.name
        val wasPoiSearch = isPoiSearch
        keyword = ""
        filterKey = ""
        pageNo = 0
        filterCode = 0
        needReload = true
        isPoiSearch = false
        areaWindow.reset()
        // "rec" replaces the current sort when the city changed, or when a POI search was sorted
        // by "dis".
        if (oldCityCode != city?.code || (wasPoiSearch && sortType == "dis")) {
            sortType = "rec"
        }
        updateSearchViews()
        updateSortAndLocation()

        brandFilters.clear()
        val brands = intent.getSerializableExtra("sel_brand") as HashMap<String, String>?
        if (brands != null) {
            for (k in brands.keys) {
                brandFilters[k] = JsonParser().parse(brands[k]).asJsonObject
            }
        }
        // For keys "a" and "b" the builder holds "a,b," and the substring drops the last comma,
        // giving "a,b".
        brandFilter = if (brandFilters.size > 0) {
            val b = StringBuilder()
            for (code in brandFilters.keys) {
                b.append(code).append(",")
            }
            b.substring(0, b.length - 1)
        } else {
            "all"
        }
        updateBrandText()

        selectedFilters.clear()
        val selectedFilterMap = intent.getSerializableExtra("sel_filter") as HashMap<String, String>?
        if (selectedFilterMap != null) {
            for (k in selectedFilterMap.keys) {
                selectedFilters[k] = JsonParser().parse(selectedFilterMap[k]).asJsonObject
            }
        }
        updateFilterSummary()
        cacheByArea.clear()

        val cacheByArea = intent.getSerializableExtra("sel_service") as HashMap<String, String>?
        if (cacheByArea != null) {
            for (k in cacheByArea.keys) {
                this.cacheByArea[k] = JsonParser().parse(cacheByArea[k]).asJsonObject
            }
        }
        serviceAdapter?.setSelectedServices(this.cacheByArea)

        if (oldCityCode != city?.code) {
            // In a new city a "dis" sort is dropped when the device is outside that city, before
            // the config load.
            if (!Utils.isLocationInCity(location, city)) {
                if (sortType == "dis") {
                    sortType = "rec"
                }
            }
            loadCityConfigs()
        } else {
            loadData()
        }
    }

    /**
     * Each resume refreshes the location and the dates. For type 0 between 00:00 and 05:59, the
     * wee-hour dialog appears at most once per day, because the date is stored as soon as it is
     * shown. Confirming it replaces this screen with a type-12288 list.
     */
    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
        super.onResume()
        location = dataManager.getLocation()
        loadFestivalProgress()
        if (hotelType == 0) {
            val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            val today = Utils.getDateString(Calendar.getInstance(), "MM-dd")
            if (preferenceManager.getWeeHourDate() != today && currentHour in 0..5) {
                WeeHourDialog(this) {
                    val intent = Intent(this, HotelListActivity::class.java)
                    val bundle = Bundle()
                    intent.putExtra("hotel_type", 12288)
                    intent.putExtra("is_poi_search", isPoiSearch)
                    intent.putExtras(bundle)
                    startActivity(intent)
                    finish()
                }.show()
                preferenceManager.setWeeHourDate(today)
            }
        }
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onPause() {
        super.onPause()
        toast.dismiss()
    }

    private fun loadFestivalProgress() {
        // DateManager must be initialised before getBookingDates, and mDate must be set before
        // setupToolbar dereferences it.
        DateManager.init(this)
        mDate = DateManager.getBookingDates()
        setupToolbar()
    }

    //顶部
    private fun setupToolbar() {
        // Type 0 shows check-in and check-out from mDate and opens the date dialog on tap. Type
        // 12288 and every other type show a single date with an orange label and set no listener
        // here.
        when (hotelType) {
            0 -> {
                val builder = StringBuilder()
                val cin = Utils.getDateString(mDate!![1],
                        "MM-dd")
                val checkInDate = formatHighlightedText(R.string
                        .hotel_date_in_format, cin)

                builder.append(checkInDate).append("\n")
                val cout = Utils.getDateString(mDate!![2],
                        "MM-dd")
                val checkOutDate = formatHighlightedText(R.string
                        .hotel_date_out_format, cout)
                builder.append(checkOutDate)
                date_text?.text = builder.toString()
                date_text?.setOnClickListener {
                    // Service hours come from the stored config's "services" array. Missing
                    // entries fall back to 0–5 for am_hotel and 8–19 for hour_hotel.
                    val config = preferenceManager.getConfig()
                    val services = ArrayList<BusService>()
                    if (config.has("services")) {
                        val gson = Gson()
                        services.addAll(gson.fromJson(config["services"],
                                Array<BusService>::class.java))
                    }
                    val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                    val amService = services.find { it.type == "am_hotel" }
                    val hourService = services.find { it.type == "hour_hotel" }
                    val amStart = amService?.start_time?.toInt() ?: 0
                    val amEnd = amService?.end_time?.toInt() ?: 5
                    val hourStart = hourService?.start_time?.toInt() ?: 8
                    val hourEnd = hourService?.end_time?.toInt() ?: 19
                    // Pick the hotel type whose service hours cover the current hour
                    val type = when {
                        hour in amStart..amEnd -> 12288
                        // With the default hours, 5 o'clock matches the first branch (12288), 6
                        // and 7 give 2162688, 8 through 19 give 8192, and 20 or later gives
                        // 2228224.
                        hour >= amEnd && hour < hourStart -> 2162688
                        hour in hourStart..hourEnd -> 8192
                        else -> 2228224
                    }
                    val support =
                            when (type) {
                                12288 -> 1002;
                                8192 -> 1001
                                else -> 1004
                            }

                    // The first argument is 0 when the city has btg and 1 otherwise; the third is
                    // the support value chosen just above.
                    dateDialog?.setSupportStatus(if (city?.has_btg == true) 0 else 1, city?.name
                            ?: "", support)
                    // Switches hotelType to the value computed for the current hour and reloads
                    // the config and the list. If the list request started here is still running
                    // when the config arrives, the loadData that follows handleHotelData only
                    // shows the loading state.
                    dateDialog?.setHeaderLis {
                        pageNo = 0
                        filterCode = 0
                        needReload = true
                        mDate = null
                        hotels = null
                        this.hotelType = type
                        loadCityConfigs()
                        loadData()
                    }
                    dateDialog?.show()
                }
            }
            12288 -> {
                val builder = SpannableStringBuilder()
                val thDate = DateManager.getCurrentDates()
                //日期
                val day = thDate[1]
                val date = Utils.getDateString(day, "MM月dd日")
                builder.append(date).append("\n")
                builder.append(
                        getString(R.string.label_wee_hour_hotel_list),
                        ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.v8_secondary_orange, theme)),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                date_text?.text = builder
            }
            else -> {
                val builder = SpannableStringBuilder()
                val thDate = DateManager.getCurrentDates()
                //日期
                val day = thDate[1]
                val date = Utils.getDateString(day, "MM月dd日")
                builder.append(date).append("\n")
                builder.append(
                        getString(R.string.label_one_day_hotel_list),
                        ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.v8_secondary_orange, theme)),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                date_text?.text = builder

            }
        }
    }

    private fun formatHighlightedText(resId: Int, arg: String): Spanned {
        // Colours from index 1 to the end, leaving the first character in the default colour; for
        // a 6-character string, characters 1 to 5 are coloured.
        val text = getString(resId, arg)
        val spannable = SpannableString(text)
        spannable.setSpan(ForegroundColorSpan(
                ResourcesCompat.getColor(resources, R.color.origin_text_color, theme)),
                1, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    /**
     * For 4194560 the box shows the keyword only for POI searches, and the clear button appears
     * when there is a keyword. For 4194564 both are cleared. Other types always show the keyword.
     */
    private fun updateSearchViews() {
        when (searchType) {
            4194560 -> {
                search_del_btn.visibility = if (keyword.isNullOrEmpty()) View.GONE else View.VISIBLE
                if (isPoiSearch) {
                    type_des_text.text = keyword
                } else {
                    type_des_text.text = ""
                }
            }
            4194564 -> {
                search_del_btn.visibility = View.GONE
                type_des_text.text = ""
            }
            else -> {
                search_del_btn.visibility = if (keyword.isNullOrEmpty()) View.GONE else View.VISIBLE
                type_des_text.text = keyword
            }
        }
        position_text?.isSelected = filterKey.isNotEmpty()
    }

    // Maps a sort key to the string resource shown for it
    private fun sortLabel(sort: String): Int {
        // Keys not listed keep the "rec" label.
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
     * Ends the pull and load-more animations and picks the status: null gives the network error,
     * empty gives the no-data state with the notice or a default text, and anything else shows the
     * list and the map button. The second argument is the sort key passed on to the adapter. It
     * also scrolls to the top when needReload is set and re-enables clicks.
     */
    fun refreshData(ahs: Array<Hotel>?, filter: String, error: String) {
        findViewById<XRecyclerView>(R.id.hotel_item_list).refreshComplete()
        findViewById<XRecyclerView>(R.id.hotel_item_list).loadMoreComplete()
        setLoadingState(false)
        if (ahs == null) {
            showStatus(STATUS_ERROR_NETWORK)
        } else if (ahs.isEmpty()) {
            var error = error
            if (error.isBlank()) {
                error = getString(R.string.label_no_hotel)
            }
            findViewById<XRecyclerView>(R.id.hotel_item_list).visibility = View.GONE
            showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, error, View.GONE)
        } else {
            findViewById<TextView>(R.id.btn_hotel_map).visibility = View.VISIBLE
            showStatus(STATUS_DONE)
            findViewById<XRecyclerView>(R.id.hotel_item_list).visibility = View.VISIBLE
        }
        hotelItemAdapter.setData(ahs, filter, filterCode, sellBanner, ads)
        if (needReload) {
            findViewById<XRecyclerView>(R.id.hotel_item_list).smoothScrollToPosition(0)
        }
        needReload = false
        clickable = true
    }

    override fun loadData() {
        // While a request is running, a second call only updates the loading views, so overlapping
        // changes do not send parallel list requests.
        if (!clickable) {
            setLoadingState(true)
        } else {
            getHotels()
        }
    }

    private fun loadCityConfigs() {
        // Also captures the calendars. Success with result_code 0 records the new-rule flag and
        // hands the config to handleHotelData. A result error shows an empty list with the server
        // text or a fixed message. An HTTP error or transport failure shows the network error.
        calendars = DateManager.getCalendars()
        hotelApi.getCityConfigs(city?.code ?: "")
            .enqueue(object : Callback<ApiResponse<JsonObject>> {
                override fun onFailure(call: Call<ApiResponse<JsonObject>>, t: Throwable?) {
                    t?.printStackTrace()
                    CrashReport.postCatchedException(t)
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
                        // True only when the key is present, is a JSON primitive and reads as
                        // true; anything else counts as false.
                        newRecRuleCity = data != null && data.has("new_rec_rule_city") &&
                                data["new_rec_rule_city"]?.isJsonPrimitive == true &&
                                (data["new_rec_rule_city"]?.asBoolean ?: false)
                        handleHotelData(cityConfig)
                    } else if (response.isSuccessful) {
                        newRecRuleCity = false
                        refreshData(arrayOf(), sortType, response.body()?.result ?: "查找错误")
                    } else {
                        newRecRuleCity = false
                        refreshData(null, sortType, "")
                    }
                }
            })
    }

    /**
     * With brands selected, only the selected state is set and the label keeps its text. Otherwise
     * the window's description is shown. With neither, the default label for the hotel type is
     * shown, unselected.
     */
    private fun updateBrandText() {
        if (brandFilters.size > 0) {
            findViewById<TextView>(R.id.brand_text)?.let { it.isSelected = true }
        } else {
            if (brandText.isNotEmpty()) {
                findViewById<TextView>(R.id.brand_text)?.let { it.text = brandText }
                findViewById<TextView>(R.id.brand_text)?.let { it.isSelected = true }
            } else {
                findViewById<TextView>(R.id.brand_text)?.let { it.isSelected = false }
                if (hotelType == 8192) {
                    findViewById<TextView>(R.id.brand_text)?.let { it.text = resources.getText(R.string.label_main_brand) }
                } else {
                    findViewById<TextView>(R.id.brand_text)?.let { it.text = resources.getText(R.string.label_main_brand_and_price) }
                }
            }
        }
    }


    private fun updateSortAndLocation() {
        // Unless a POI is chosen, the coordinates follow the device when Utils.isLocationUsable
        // allows it, and the city centre otherwise.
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
            // Under the new rule a POI search sorts by "dis" and everything else by "rec",
            // replacing any key chosen earlier.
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

        // With no usable location and no POI, distances are hidden by passing -1 and the sort
        // window is disabled. A POI measures from the picked point. Otherwise the stored location
        // info is used, or -1 when it is missing.
        if (!Utils.isLocationUsable(location, city) && !isPoiSearch) {
            hotelItemAdapter.setLocation(false, -1.0, -1.0)
            sortWindow.setVisible(false)
        } else {
            sortWindow.setVisible(true)
            if (isPoiSearch) {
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

        // Keeps the window's checked key and the tab label in step with sortType; the label is
        // always marked selected.
        sortWindow.setSort(sortType)
        findViewById<TextView>(R.id.sort_text)?.let { it.setText(sortLabel(sortType)) }

        findViewById<TextView>(R.id.sort_text)?.let { it.isSelected = true }
    }

    private fun updateFilterSummary() {
        // For titles "a" and "b" this produces "a,b"; an empty map gives "".
        filterSummary = if (selectedFilters.size > 0) {
            val first = StringBuilder()
            for (title in selectedFilters.keys) {
                first.append(title).append(",")
            }
            first.substring(0, first.length - 1)
        } else {
            ""
        }

        findViewById<TextView>(R.id.filter_text)?.let { it.isSelected = filterSummary.isNotEmpty() }
    }

    fun getHotels() {
        // Blocks further loads and tab clicks until refreshData runs, then shows the loading state
        // for the current page.
        clickable = false
        showStatus(STATUS_DONE)
        setLoadingState(true)

        // Elements 1 and 2 of DateManager.calendars() give the start and end dates for types 0 and
        // 8192.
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
                        // Regular and 12288 requests always send "filter", even when empty. The
                        // 8192 branches send it only when it is non-empty.
                        searchParameters.put("filter", filterSummary)
                        searchParameters.put("start_date", Utils.getDateString(date[1], "yyyy-MM-dd"))
                        searchParameters.put("end_date", Utils.getDateString(date[2], "yyyy-MM-dd"))
                        searchParameters.put("is_rec", filterCode.toString())

                        if (dataManager.userInfo != null) {
                            searchParameters.put("account_level", dataManager.userInfo?.account_level.toString())
                        }
                        // For example, min 0 and max 300 sends both bounds, while the default pair
                        // 0 and 1000 sends neither.
                        if (priceMax != 1000 || priceMin != 0) {
                            searchParameters.put("price_min", priceMin.toString())
                            searchParameters.put("price_max", priceMax.toString())
                        }
                        if (cacheByArea.size > 0) {
                            // For keys a and b, toString gives "[a, b]". The substring strips the
                            // brackets and replace removes the spaces, leaving "a,b".
                            searchParameters.put("services", cacheByArea.keys.toString().substring(1, cacheByArea.keys.toString().length - 1).replace(" ", ""))
                        } else {
                            // Without service taps, the deep-link parameters are sent; an empty
                            // list turns "[]" into "".
                            searchParameters.put("services", selectedParameters.toString().substring(1, selectedParameters.toString().length - 1).replace(" ", ""))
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
                        searchParameters.put("start_date", Utils.getDateString(date[1], "yyyy-MM-dd"))
                        searchParameters.put("end_date", Utils.getDateString(date[2], "yyyy-MM-dd"))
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
                        // For 4194564 keyword is sent as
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
                        if (filterSummary.isNotEmpty())
                            searchParameters.put("filter", filterSummary)
                        searchParameters.put("start_date", Utils.getDateString(date[1], "yyyy-MM-dd"))
                        searchParameters.put("end_date", Utils.getDateString(date[2], "yyyy-MM-dd"))
                        searchParameters.put("is_rec", filterCode.toString())
                        // Hourly requests add is_hour=1, call getHourHotelList and use
                        // hourListCallback. They send no account_level, tags or services.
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
                    4194562, 4194563, 4194564 -> {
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
                        if (!keyword.isNullOrEmpty() && searchType == 4194564)
                            searchParameters.put("distance_range", keyword!!)
                        else if (!keyword.isNullOrEmpty())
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
                        // start_date is the day before the AM checkout date and end_date is the
                        // checkout date itself. A checkout on the 12th gives the 11th to the 12th.
                        searchParameters.put("start_date", Utils.getDateString(Utils.previousDay(DateManager.getAmCheckoutDate()[0]), "yyyy-MM-dd"))
                        searchParameters.put("end_date", Utils.getDateString(DateManager.getAmCheckoutDate()[0], "yyyy-MM-dd"))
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
                        searchParameters.put("start_date", Utils.getDateString(Utils.previousDay(DateManager.getAmCheckoutDate()[0]), "yyyy-MM-dd"))
                        searchParameters.put("end_date", Utils.getDateString(DateManager.getAmCheckoutDate()[0], "yyyy-MM-dd"))
                        if (searchType == 4194564)
                            searchParameters.put("distance_range", keyword ?: "")
                        else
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
                // These types send no request. Clicks are re-enabled right away and a fixed
                // booking-hours hint is shown instead of a list.
                clickable = true
                serviceAdapter?.setClickable(true)
                showStatus(STATUS_WAIT_HOTEL, R.drawable.hour_icon, "请在08:00-16:00期间预订", 8)
            }
            else -> {
            }
        }
    }

    private fun appendHotelLists(newHotels: Array<Hotel>?, newAllHotels: Array<Hotel>? = null) {
        // Each array grows only when both the held and the new array exist: 10 held plus 10 new
        // gives 20. When page 0 left hotels null, a later page is dropped.
        if (hotels != null && newHotels != null) {
            hotels = hotels!! + newHotels
        }
        if (ads != null && newAllHotels != null) {
            ads = ads!! + newAllHotels
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Reports the key press to the NBS agent before normal key handling.
        NBSActionInstrumentation.onKeyDownAction(keyCode, javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onStart() {
        // NBS start and stop hooks wrap the superclass calls so the agent sees the screen's
        // visible lifetime.
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }
}
