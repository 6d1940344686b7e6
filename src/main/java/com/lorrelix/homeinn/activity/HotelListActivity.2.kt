package com.lorrelix.homeinn.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View

import com.an.xrecyclerview.view.XRecyclerView
import com.google.gson.JsonObject
import com.growingio.android.sdk.autoburry.VdsAgent
import com.growingio.android.sdk.collection.GrowingIO
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.UrlRouter
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.model.City3
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.model.HotelHistory
import com.lorrelix.homeinn.adapter.HotelItemAdapter
import com.lorrelix.homeinn.adapter.ServiceAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.popup.AreaWindow
import com.lorrelix.homeinn.popup.BrandWindow
import com.lorrelix.homeinn.popup.FilterWindow
import com.lorrelix.homeinn.popup.SortWindow
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.data.PreferenceManager
import com.lorrelix.homeinn.util.DateManager
import com.lorrelix.homeinn.util.CityRepository
import com.lorrelix.homeinn.util.LocationUtils
import com.lorrelix.homeinn.util.location.LocationInfo
import com.lorrelix.homeinn.dialog.DateChoiceDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

import kotlinx.android.synthetic.main.activity_hotels_list.*

import org.json.JSONObject

// Hotel list with sort, area, brand and filter windows, search, map and city shortcuts.
class HotelListActivity : BaseActivity() {
    private var hotelType = 0
    private var latitude = 0.0
    private var longitude = 0.0
    private var city: City3? = null
    private var isPoiSearch = false
    private var location: LocationInfo? = null
    private var hotels: Array<Hotel>? = null
    private var dateDialog: DateChoiceDialog? = null
    private lateinit var hotelApi: HotelAPIService
    private lateinit var userApi: UserAPIService
    private lateinit var sortWindow: SortWindow
    private lateinit var brandWindow: BrandWindow
    private lateinit var areaWindow: AreaWindow
    private lateinit var filterWindow: FilterWindow
    private var serviceAdapter: ServiceAdapter? = null
    private lateinit var hotelItemAdapter: HotelItemAdapter
    private lateinit var toastDialog: HomeInnToastDialog
    private lateinit var inflater: LayoutInflater
    private lateinit var preferenceManager: PreferenceManager
    private lateinit var dataManager: DataManager
    private var calendars: Array<Calendar>? = null
    private var brandFilters = HashMap<String, JsonObject>()
    private var selectedFilters = HashMap<String, JsonObject>()
    private var cacheByArea = HashMap<String, JsonObject>()
    private var selectedParameters = ArrayList<String>()
    private var needReload = false
    private var displayMetrics = DisplayMetrics()

    /**
     * The price range defaults to 0..1000, and resetToMerchantState restores it to those values.
     */
    private var priceMin = 0

    private var priceMax = 1000
    private var brandText = ""

    //搜索类型，4194564 附近
    private var searchType = 0

    private var keyword: String? = ""
    private var filterKey: String? = ""

    private var pageNo = 0
    private var defaultSort = "rec"

    //排序
    private var sortType = "rec"

    //品牌筛选
    private var brandFilter = "all"

    /**
     * Every change of sort, area, brand, filter, service or dates resets filterCode and pageNo to
     * 0 and sets needReload.
     */
    private var filterCode = 0
    private var filterSummary = ""
    /**
     * This gates the tab, search and map clicks. The city picker and the search clear button
     * ignore it.
     */
    private var clickable = true

    companion object

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hotels_list)
        preferenceManager = PreferenceManager(this)
        dataManager = DataManager(this)
        // The metrics must be filled before the adapter, the icon sizing and the outside-touch
        // column maths read them.
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        hotelApi = ApiFactory.create(
            HotelAPIService::class.java,
            dataManager, true
        )
        userApi = ApiFactory.create(
            UserAPIService::class.java,
            dataManager, true
        )
        toastDialog = HomeInnToastDialog(this)
        inflater = LayoutInflater.from(this)
        location = dataManager.getLocation()
        isPoiSearch = intent.getBooleanExtra("is_poi_search", false)
        latitude = intent.getDoubleExtra("lat", 0.0)
        longitude = intent.getDoubleExtra("lng", 0.0)
        keyword = intent.getStringExtra("key")
        // 4194560 is the default search type, and the resets return to it.
        searchType = intent.getIntExtra("redirect_type", 4194560)
        hotelType = intent.getIntExtra("hotel_type", 0)
        // 从Router跳转过来
        if (intent.hasExtra("from_router") && intent.getBooleanExtra("from_router", false)) {
            val cityCode = intent.getStringExtra("citycode")
            city = CityRepository.getCityByCode(this, cityCode)
            // Falls back when the code is empty or unknown to CityRepository.
            if (cityCode.isEmpty() || city == null) {
                city = dataManager.getCurrentCity() ?: City3().apply {
                    name = "上海"
                    code = "0210"
                }
            }
        } else {
            city = intent.getSerializableExtra("city_item") as City3?
        }
        // The deep-link branch runs after the extras branch, so a URI's city_code replaces any
        // city taken from the extras. A missing city_code becomes "" before the lookup.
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
                // The URI dates are applied only if start is strictly before end and strictly
                // after the first date DateManager.getCurrentDate() returns. Otherwise the
                // existing dates stay.
                if (startDate.time < endDate.time && startDate.time > DateManager.getCurrentDate()[0].time.time) {
                    val startCal = Calendar.getInstance()
                    val endCal = Calendar.getInstance()
                    startCal.time = startDate
                    endCal.time = endDate
                    DateManager.setDates(startCal, endCal)
                }
            }
            val tagString = uri.getQueryParameter("tagString")
            if (tagString != null) {
                // A value without a comma becomes a one-element list. "a,b,c" becomes three tags.
                if (tagString.contains(",")){
                    selectedParameters = tagString.split(",") as ArrayList<String>
                }else{
                    selectedParameters = arrayListOf(tagString)
                }
            }
        } else {
            // Without a URI, the city must have a pinyin and non-zero gaode coordinates. Otherwise
            // it is replaced by the current city, or by the Shanghai "0210" fallback. Cities from
            // the router branch pass through this check too.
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
        // brandFilters was just replaced by an empty map, so this always yields "all" here. It is
        // the same rule the brand window callback applies.
        brandFilter = if (brandFilters.isNotEmpty()) {
            brandFilters.keys.joinToString(",")
        } else {
            "all"
        }
        // An explicit "fav_sort" extra wins. Otherwise sort by distance when the device location
        // counts as near the chosen city.
        sortType = intent.getStringExtra("fav_sort") ?: if (LocationUtils.isNearCity(location, city)) "dis" else "rec"
        // This captures the lateinit windows, which are assigned further down in onCreate. It must
        // only run after onCreate has finished. Called earlier, it would throw
        // UninitializedPropertyAccessException.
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
        // Every hotel tap is recorded in history and tracked before navigating. Type 0 opens rooms
        // with no sale_type, 8192 passes sale_type 1 and 12288 passes sale_type 3. Any other type
        // records and tracks but opens nothing. All of them use request code 280.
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
                // A token is requested only when the banner's redirect_type is "oauth2".
                intent.putExtra("need_token", it.redirect_type == "oauth2")
                intent.putExtra("is_sell_banner", true)
                startActivityForResult(intent, 280)
            }
        }.setOnHotelLinkClick { it ->
            UrlRouter.open(this, it.android_url)
        }.setOnFilterReset {
            resetToMerchantState()
        }
        hotel_item_list.setLayoutManager(LinearLayoutManager(this))
        // Pull refresh and pull load are both turned off. Paging happens only through the
        // listener's b() callback below.
        hotel_item_list.setPullRefreshEnable(false)
        hotel_item_list.setPullLoadMoreEnable(false)
        hotel_item_list.setSwipeEnable(false)
        hotel_item_list.setAdapter(hotelItemAdapter)
        hotel_item_list.setPullRefreshListener(object : XRecyclerView.b {
            override fun b() {
                // pageNo is advanced before loadData so that the next page is requested. Every
                // criteria change sets it back to 0.
                this@HotelListActivity.pageNo++
                loadData()
            }
            override fun a() {}
        })
        val drawable = ResourcesCompat.getDrawable(resources, R.drawable.search_icon, theme)
        // setCompoundDrawables draws nothing unless bounds are set. Here they are 21 dp square,
        // for example 63 px at density 3.0.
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
                if (clickable) {
                    Analytics.track("book_search")
                    val intent = Intent(this@HotelListActivity, SearchFilterActivity::class.java)
                    // For search type 4194564 (nearby), keyword holds a distance and is sent as
                    // search_distance instead of key.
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
                // Clearing the search resets the keyword, the area and the search type, but keeps
                // brand, price and filter choices. A "dis" sort is switched back to "rec".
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
        btn_hotel_map.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                if (clickable) {
                    val intent = Intent(
                        this@HotelListActivity,
                        HotelMapActivity::class.java
                    )
                    // The JsonObject selections are passed as their JSON text in HashMap<String,
                    // String> extras.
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
        // Any dismissal, even with unchanged dates, drops the cached hotels and calendars and
        // reloads from page 0.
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
        sortWindow = SortWindow(this, { it ->
            sort_arrow.isSelected = false
            sort_text.isSelected = false
            sortType = it
            pageNo = 0
            filterCode = 0
            needReload = true
            sort_text?.setText(getSortLabel(sortType))
            sort_text?.isSelected = true
            loadData()
        })
        sortWindow.setOnOutsideTouch { x, y ->
            val w = if (hotelType == 8192) {
                2
            } else {
                4
            }
            // The tab bar is split into w equal columns, and the touch x is mapped to one of them.
            // For example, with widthPixels 1080 and w = 4 each column is 270 px, so x = 600 gives
            // index 2 (brand). Hotel type 8192 uses w = 2 (540 px each), so the same x gives index
            // 1, which is the brand tab in that layout.
            val index = x / (displayMetrics.widthPixels / w)
            // Only a touch inside the tab bar opens another window. A touch below it just closes
            // this one.
            if (y < layout_group.height) {
                when (index) {
                    // In the two-column layout (hotel type 8192), column 1 is the brand tab, not
                    // area.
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
        // Type 4194560 with a point does a POI search around it. Without a point it uses the
        // device location when that is near the city, else the city's gaode centre. Type 4194564
        // updates coordinates only when near the city, otherwise it keeps the previous ones. Other
        // types clear the coordinates.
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
                        // With no city, the previous coordinates are kept.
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
        brandWindow = BrandWindow(this, hotelType, { brands, max, min, desc ->
            brand_arrow.isSelected = false
            brand_text.isSelected = false
            brandFilters = brands
            // An empty selection means "all". Otherwise the keys are joined with commas, e.g.
            // {"a","b"} becomes "a,b", in HashMap iteration order.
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
            // Index 2 is this window's own tab and is not handled. With hotel type 8192, index 1
            // is also the brand tab, which is why the area case requires hotelType != 8192.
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
        updateSortAndLocation()
        updateBrandText()
        updateSearchViews()
        loadCityConfigs()
        NBSAppInstrumentation.activityCreateEndIns()
    }
}
