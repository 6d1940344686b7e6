/*
 * Shows hotels for the current city on an AMap map with a horizontally paging card list beneath
 * it, and lets the user change the city, dates, brands, price, filters and services before
 * reloading. Loading runs as a chain: once the map reports loaded, fetchCityConfigs pulls the city
 * settings, applyCityConfigs fills the brand, filter and service widgets, and getHotels sends a
 * query built from the shared selection fields. The Retrofit callbacks then pass the result to
 * onHotelsLoaded, which fills the cards and redraws the markers. The loading flag set by
 * setLoadingState blocks most taps while a hotel request or reverse-geocode search runs.
 * Selections arrive in the launching intent as JSON strings, and onBackPressed returns them in the
 * same form.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.tencent.bugly.crashreport.CrashReport
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.HotelCardAdapter
import com.lorrelix.homeinn.adapter.ServiceAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.data.PreferenceManager
import com.lorrelix.homeinn.dialog.DateChoiceDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.HotelMapNoDataDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.BusService
import com.lorrelix.homeinn.model.City3
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.model.HotelListData
import com.lorrelix.homeinn.util.CalendarHelper
import com.lorrelix.homeinn.util.CityRepository
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.util.location.LocationInfo
import com.lorrelix.homeinn.window.BrandWindow
import com.lorrelix.homeinn.window.FilterWindow
import kotlinx.android.synthetic.main.activity_hotel_map.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Calendar
import java.util.HashMap

class HotelMapActivity : BaseActivity() {
    /**
     * Number of markers placed in the last redraw, counting the location marker. A nonzero count
     * makes the camera fit the marker bounds instead of centring, and the count is reset to 0
     * after each camera move.
     */
    private var markerCount = 0
    /**
     * Product type that picks the request endpoint, the date label and the room-screen extras. It
     * is set from the intent and recomputed by resolveHotelType whenever the date dialog header
     * fires.
     */
    private var hotelType = 0
    /**
     * Sort key sent as "sort". It switches to "dis" when the centre comes from the user's position
     * or a map search, and to "rec" when it falls back to the city centre or the city config asks
     * for it.
     */
    private var sort = "dis"
    /**
     * Comma-joined keys of selBrands, or "all" when none are chosen.
     */
    private var brand = "all"
    /**
     * Comma-joined keys of selFilters, or empty when none are chosen.
     */
    private var filter = ""
    /**
     * Reset to 0 on every reload; requests always send page "0".
     */
    private var page = 0
    /**
     * True only when the latest city config carried new_rec_rule_city as a boolean true; sort is
     * then forced to "rec".
     */
    private var newRecRule = false
    /**
     * Set by the map-loaded listener. Until then, the camera moves in showHotelsOnMap are deferred
     * to that listener.
     */
    private var isMapLoaded = false
    /**
     * When true, showLocationMarker draws no location marker.
     */
    private var isPoiSearch = false//是否是poi搜索

    /**
     * True while a hotel request or reverse-geocode search runs. Marker taps, the location button,
     * the search tip and the brand and filter bars check it, and getHotels sends nothing while it
     * is set.
     */
    private var loading = false
    /**
     * Armed by each marker redraw so that only the first camera-change-finish afterwards records
     * curPos.
     */
    private var cameraPending = true
    /**
     * Dates from CalendarHelper; index 1 and index 2 are shown as the stay start and end.
     */
    private var mDate: Array<Calendar>? = null

    /**
     * Camera target captured when a redraw's camera animation finishes.
     */
    private var curPos: LatLng? = null

    private var lastCityCode: String? = null

    //重定向类型
    private var redirectType = 0

    //价格范围筛选
    private var priceMin = 0
    /**
     * A range of 0 to 1000 is the default; only a different pair adds price_min and price_max to
     * the request.
     */
    private var priceMax = 1000
    private var rangeDesc = ""

    //酒店列表适配器
    private var hotelListAdapter: HotelCardAdapter? = null

    //列表待滚动标记
    private var pendingScroll = false
    /**
     * Target card index recorded when a marker tap needs a scroll past the visible cards.
     */
    private var pendingPosition = 0

    //定位标记
    private var locationMarker: Marker? = null
    /**
     * Collects the positions of drawn hotel markers so the camera can fit them; recreated on each
     * redraw.
     */
    private var builder = LatLngBounds.Builder()
    /**
     * Target of the running reverse-geocode search. It becomes the new centre only if the found
     * address lies in the current city.
     */
    private var tLat = 0.0
    private var tLng = 0.0
    /**
     * Search centre sent with requests; -1 means unset, and for type 0 getHotels then falls back
     * to locationInfo.
     */
    private var centerLat = -1.0
    private var centerLng = -1.0
    /**
     * Device position used by the location button, re-read from locationInfo on each tap.
     */
    private var locationLat = -1.0
    private var locationLng = -1.0

    /**
     * Current city, which supplies the code, name, map centre and has_btg flag used by requests
     * and dialogs.
     */
    private var city: City3? = null
    private var locationInfo: LocationInfo? = null

    //当前已选择品牌
    private var selBrands = HashMap<String, JsonObject>()

    //当前已选权益服务
    private var selFilters = HashMap<String, JsonObject>()

    //当前已选服务
    private var selServices = HashMap<String, JsonObject>()

    //加载的宾馆列表
    private var hotels: Array<Hotel>? = null

    /**
     * Data of the last successful city config response, holding the services, brands and
     * group_service_filter arrays.
     */
    private var cityConfigs: JsonObject? = JsonObject()
    /**
     * Screen metrics filled in onCreate. Their width splits the filter bar into tap columns and is
     * passed to the card adapter.
     */
    private var metrics = DisplayMetrics()

    //服务筛选适配器
    private var serviceAdapter: ServiceAdapter? = null

    private lateinit var hotelMap: MapView
    private lateinit var aMap: AMap
    private lateinit var toast: HomeInnToastDialog
    private lateinit var hotelApi: HotelAPIService
    private lateinit var inflater: LayoutInflater
    private lateinit var dateChoiceDialog: DateChoiceDialog
    private lateinit var filterWindow: FilterWindow
    private lateinit var brandWindow: BrandWindow
    private lateinit var preferenceManager: PreferenceManager
    private lateinit var dataManager: DataManager
    /**
     * Ticks once a second during a reverse-geocode search and ends the search after countdown runs
     * out.
     */
    private val timeoutHandler: TimeoutHandler = TimeoutHandler()
    private val regeocodeListener: RegeocodeListener = RegeocodeListener()
    /**
     * Ticks left before the reverse-geocode timeout fires; reset to 20 when the search returns or
     * times out.
     */
    private var countdown = 20
    /**
     * Callbacks are shared across requests so each response lands in onHotelsLoaded; this one
     * serves the type 8192 query and hotelListCallback serves the others.
     */
    private val hourHotelCallback = HourHotelCallback()
    private val hotelListCallback = HotelListCallback()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing instrumentation hooks bracket the creation work.
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hotel_map)
        // The managers must exist before the city, location and API objects are read from them
        // below.
        preferenceManager = PreferenceManager(this)
        dataManager = DataManager(this)

        val windowManager = windowManager
        val display = windowManager.defaultDisplay
        // Fill metrics before the filter windows and card adapter use the screen width.
        display.getMetrics(metrics)
        city = dataManager.getCity()
        locationInfo = dataManager.getLocationInfo()
        hotelType = intent.getIntExtra("hotel_type", 0)
        selBrands.clear()
        // Each selection extra maps a key to a JSON object string, the same shape onBackPressed
        // writes back, and every value is parsed into a JsonObject. A missing extra leaves its map
        // empty.
        val selBrand = intent.getSerializableExtra("sel_brand") as HashMap<String, String>?
        selBrand?.keys?.let {
            for (key in it) {
                selBrands[key] = JsonParser().parse(selBrand[key]).asJsonObject
            }
        }

        selFilters.clear()
        val selFilter = intent.getSerializableExtra("sel_filter") as HashMap<String, String>?
        selFilter?.keys?.let {
            for (key in it) {
                selFilters[key] = JsonParser().parse(selFilter[key]).asJsonObject
            }
        }
        selServices.clear()
        val selService = intent.getSerializableExtra("sel_service") as HashMap<String, String>?
        selService?.keys?.let {
            for (key in it) {
                selServices[key] = JsonParser().parse(selService[key]).asJsonObject
            }
        }
        val sort = intent.getStringExtra("sort")
        // A missing or empty sort extra falls back to "dis".
        this.sort = if (sort.isNullOrEmpty()) "dis" else sort
        // The same lat/lng extras are read twice. userLat and userLng default to 0.0 and feed the
        // card distance, while centerLat and centerLng default to -1 so that an absent extra stays
        // marked unset.
        val userLat = intent.getDoubleExtra("lat", 0.0)
        val userLng = intent.getDoubleExtra("lng", 0.0)
        centerLat =  intent.getDoubleExtra("lat", -1.0)
        centerLng = intent.getDoubleExtra("lng", -1.0)
        priceMax = intent.getIntExtra("price_max", 1000)
        priceMin = intent.getIntExtra("price_min", 0)
        rangeDesc = intent.getStringExtra("range_desc")
        isPoiSearch = intent.getBooleanExtra("is_poi_search", false)
        // redirect_type defaults to 4194560, the same value that is restored on a city change.
        redirectType = intent.getIntExtra("redirect_type", 4194560)
        hotelApi = ApiFactory.create(HotelAPIService::class.java, dataManager, true)
        toast = HomeInnToastDialog(this)
        inflater = LayoutInflater.from(this)
        hotelMap = map_view
        aMap = hotelMap.map
        // MapView must receive onCreate with the saved state before the map is used; the other
        // lifecycle calls are forwarded further down.
        hotelMap.onCreate(savedInstanceState)
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isZoomGesturesEnabled = true
        // Tapping a hotel marker scrolls the cards to that hotel, because the marker snippet holds
        // the hotel's index in hotels. The location marker has no title or snippet, so it is
        // ignored, and an unparsable snippet leaves position at -1. Returning true consumes the
        // tap, so the map does no default handling.
        aMap.setOnMarkerClickListener { marker ->
            if (!loading) {
                if (marker.title != null && marker.snippet != null) {
                    var position = -1
                    try {
                        position = Integer.parseInt(marker.snippet)
                    } catch (e: Exception) {
                    }
                    if (position >= 0 && (hotels?.size ?: 0) > position) {
                        smoothScrollToHotel(rv_map_hotel, position)
                    }
                }
            }
            true
        }
        // Only the first finished camera move after a redraw is recorded, because only
        // showHotelsOnMap re-arms cameraPending.
        aMap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChange(cameraPosition: CameraPosition) {
            }

            override fun onCameraChangeFinish(cameraPosition: CameraPosition) {
                if (cameraPending) {
                    cameraPending = false
                    curPos = cameraPosition.target
                }
            }
        })

        // If the device lies in the city, its position is marked. Otherwise the search centre
        // moves to the city's map coordinates, overriding any lat/lng extra.
        if (Utils.isLocationInCity(locationInfo, city)) {
            locationLat = locationInfo!!.lat
            locationLng = locationInfo!!.lng
            showLocationMarker()
        } else {
            if (city != null) {
                centerLat = city!!.gaode_lat
                centerLng = city!!.gaode_lng

            }
        }

        // The location button shows only when a positive latitude and longitude are known.
        if ((locationInfo?.lat?:0.0) > 0.0 && (locationInfo?.lng?:0.0) > 0.0) {
            map_location_btn.visibility = View.VISIBLE
        } else {
            map_location_btn.visibility = View.GONE
        }

        // Re-reads the location on each tap and pans there over one second. The tap is ignored
        // while loading or when there is no positive position.
        map_location_btn.setOnClickListener {
            locationLat = locationInfo?.lat?:0.0
            locationLng = locationInfo?.lng?:0.0
            if (!loading && locationLat > 0 && locationLng > 0) {
                showLocationMarker()
                aMap.animateCamera(CameraUpdateFactory.changeLatLng(LatLng(locationLat, locationLng)), 1000, null)
            }
        }

        // Searches the visible area: loading is set first, then the camera target is
        // reverse-geocoded, and RegeocodeListener clears loading before it reloads.
        map_search_tip.setOnClickListener {
            if (!loading) {
                setLoadingState(true)
                val cameraPosition = aMap.cameraPosition
                reverseGeocode(cameraPosition.target)
            }
        }

        back_btn?.setOnClickListener { onBackPressed() }
        city_text.text = city?.name
        // Opens the city picker with request code 123, which onActivityResult matches.
        city_text.setOnClickListener {
            val intent = Intent(this, CityChoiceActivity::class.java)
            intent.putExtra("hotel_type", hotelType)
            intent.putExtra("lat", centerLat)
            intent.putExtra("lng", centerLng)
            intent.putExtra("choice_model", 3)
            startActivityForResult(intent, 123)
        }
        dateChoiceDialog = DateChoiceDialog(this)
        // Closing the date dialog drops the cached dates and hotels and reloads using the dates
        // now held by CalendarHelper.
        dateChoiceDialog.setOnDismissListener {
            page = 0
            mDate = null

            hotels = arrayOf()
            getHotels()
        }
        // Filter window result: stores the chosen filters, rebuilds the filter string and reloads
        // from the first page.
        filterWindow = FilterWindow(this) { list ->
            filter_arrow.isSelected = false
            filter_text.isSelected = false
            selFilters = list
            setupToolbar()
            page = 0
            getHotels()
        }
        // A tap outside the open filter window is mapped to a toolbar column by its x position. On
        // a 1080 px wide screen each column is 360 px, so x 500 gives column 1 and opens the brand
        // window, and column 0 opens the date dialog. The tap acts only when the reported height
        // is below the filter container's height.
        filterWindow.setOnOutsideTouch({position , measuredHeight ->
            val grid = position / (metrics.widthPixels / 3)
            if (measuredHeight < filter_container_layout.height) {
                when (grid) {
                    0 -> dateChoiceDialog.also {
                        it.setSupportStatus(if (city?.has_btg == true) 0 else 1, city?.name?:"", getSearchType())
                        // When the dialog header fires, the type is recomputed from the clock, and
                        // the filter bar is hidden for type 8192. fetchCityConfigs then reloads
                        // the configs and, after them, the hotels.
                        it.setHeaderLis {
                            hotelType = resolveHotelType()
                            if (hotelType == 8192){
                                filter_group.visibility = View.GONE
                            }else {
                                filter_group.visibility = View.VISIBLE
                            }
                            brandWindow.setHotelType(hotelType)
                            updateDateText()
                            fetchCityConfigs()
                        }
                    }.show()
                    1 -> {
                        brand_arrow.isSelected = true
                        brand_text.isSelected = true
                        brandWindow.setPrice(priceMax, priceMin)
                        brandWindow.setSelected(selBrands)
                        brandWindow.show(filter_container_layout, main_content)
                    }
                }
            }
        })
        // The brand window result carries the brands and the price range. Brand keys {"a","b"}
        // join to "a,b", and an empty map gives "all". The label is refreshed before the reload.
        brandWindow = BrandWindow(this, hotelType) { brands, maxNum, minNum, range ->
            brand_arrow.isSelected = false
            brand_text.isSelected = false
            selBrands = brands
            brand = if (brands.size > 0) {
                val builder = StringBuilder()
                for (key in brands.keys) {
                    builder.append(key)
                    builder.append(",")
                }
                builder.substring(0, builder.length - 1)
            } else {
                "all"
            }
            priceMax = maxNum
            priceMin = minNum
            rangeDesc = range
            loadFestivalProgress()
            page = 0
            getHotels()
        }
        brandWindow.setOnOutsideTouch({ position, measuredHeight ->
            val columnCount = if (hotelType == 8192) 2 else 3
            val grid = position / (metrics.widthPixels / columnCount)
            if (measuredHeight < filter_container_layout.height) {
                when(grid) {
                    0 -> if (hotelType != 8192 && hotelType != 12288) {
                        dateChoiceDialog.also {
                            it.setSupportStatus(if (city?.has_btg == true) 0 else 1, city?.name?:"", getSearchType())
                            it.setHeaderLis{
                                hotelType = resolveHotelType()
                                if (hotelType == 8192){
                                    filter_group.visibility = View.GONE
                                }else {
                                    filter_group.visibility = View.VISIBLE
                                }
                                brandWindow.setHotelType(hotelType)
                                updateDateText()
                                fetchCityConfigs()
                            }
                        }.show()
                    }
                    2 -> if (filterWindow.canShow() && hotelType != 8192) {
                        filter_arrow.isSelected = true
                        filter_text.isSelected = true
                        filterWindow.setSelected(selFilters)
                        filterWindow.show(filter_container_layout, main_content)
                    }
                }
            }
        })
        // A card tap builds a distance label from userLat/userLng in kilometres and opens the room
        // screen. For example, 0.35 km becomes "350" with a metre format and 3.5 km becomes "3.50"
        // with a kilometre format. A distance of 0, exactly 1 or 50 and above leaves the label
        // empty, as do user coordinates of -1, which give a distance of -1. The in-city check
        // chooses between the formats with and without a tag.
        hotelListAdapter = HotelCardAdapter(this, metrics) { hotel, _ ->
            var dis = ""
            val hLat = hotel.lat
            val hLng = hotel.lng
            val distance = if (userLat != -1.0 && userLng != -1.0) Utils.getDistance(userLat, userLng, hLat, hLng) else -1f
            if (distance > 0 && distance < 1) {
                //米
                dis = if (Utils.isLocationInCity(locationInfo, city))
                    getString(R.string.hotel_distant_m_format, (distance * 1000).toInt().toString())
                else
                    getString(R.string.hotel_distant_tag_m_format, (distance * 1000).toInt().toString())
            } else if (distance < 50 && distance > 1) {
                //千米
                val value = String.format("%.2f", distance)
                dis = if (Utils.isLocationInCity(locationInfo, city))
                    getString(R.string.hotel_distant_km_format, value)
                else
                    getString(R.string.hotel_distant_tag_km_format, value)
            }
            // Types 8192 and 12288 add sale_type 1 and 3 respectively. The distance is passed only
            // when the user is in the city, and any other type opens nothing.
            when(hotelType) {
                0 -> {
                    val roomIntent = Intent(this, HotelRoomActivity::class.java).apply {
                        putExtra("hotel_code", hotel.hotel_code)
                        putExtra("hotel_name", hotel.name)
                        if (Utils.isLocationInCity(locationInfo, city)) {
                            putExtra("hotel_dis", dis)
                        }
                    }
                    startActivity(roomIntent)
                }
                8192 -> {
                    val roomIntent = Intent(this, HotelRoomActivity::class.java).apply {
                        putExtra("hotel_code", hotel.hotel_code)
                        putExtra("hotel_name", hotel.name)
                        putExtra("sale_type", 1)
                        if (Utils.isLocationInCity(locationInfo, city)){
                            putExtra("hotel_dis", dis)
                        }
                    }
                    startActivity(roomIntent)
                }
                12288 -> {
                    val roomIntent = Intent(this, HotelRoomActivity::class.java).apply {
                        putExtra("hotel_code", hotel.hotel_code)
                        putExtra("hotel_name", hotel.name)
                        putExtra("sale_type", 3)
                        if (Utils.isLocationInCity(locationInfo, city)){
                            putExtra("hotel_dis", dis)
                        }
                    }
                    startActivity(roomIntent)
                }
            }
        }
        // Horizontal list with a PagerSnapHelper, so one card settles at a time.
        rv_map_hotel.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rv_map_hotel.adapter = hotelListAdapter
        PagerSnapHelper().attachToRecyclerView(rv_map_hotel)
        // When scrolling stops, the map flies to a visible hotel. It uses the first card when the
        // first visible position is 0 (zoom 11), the last visible card when its position equals
        // childCount - 1 (zoom 11), and otherwise the middle of the visible range (zoom 12); for
        // example, positions 4 and 6 give index 5. A hotel without positive coordinates does not
        // move the map.
        rv_map_hotel.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val ahs: Array<Hotel> = hotelListAdapter?.getItems() ?: return
                    val curIdxStart: Int = rv_map_hotel.getChildLayoutPosition(rv_map_hotel.getChildAt(0))
                    val curIdxEnd: Int = rv_map_hotel.getChildLayoutPosition(rv_map_hotel.getChildAt(rv_map_hotel.childCount - 1))
                    if (curIdxStart == 0) {
                        val middleHotel = ahs[curIdxStart]
                        if (middleHotel.lat > 0 && middleHotel.lng > 0) {
                            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(middleHotel.lat, middleHotel.lng), 11f), 800, null)
                        }
                    } else if (curIdxEnd == rv_map_hotel.childCount - 1) {
                        val middleHotel = ahs[curIdxEnd]
                        if (middleHotel.lat > 0 && middleHotel.lng > 0) {
                            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(middleHotel.lat, middleHotel.lng), 11f), 800, null)
                        }
                    } else {
                        val middleHotel = ahs[(curIdxEnd + curIdxStart)/2]
                        if (middleHotel.lat > 0 && middleHotel.lng > 0) {
                            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(middleHotel.lat, middleHotel.lng), 12f), 800, null)
                        }
                    }
                }
            }
        })
        // Derive the brand and filter strings from the selections read out of the intent before
        // any request uses them.
        updateSelectedBrands()
        setupToolbar()
        // On first creation isMapLoaded is still false, so the config and hotel load waits until
        // the map has loaded.
        if (!isMapLoaded) {
            aMap.setOnMapLoadedListener(object : AMap.OnMapLoadedListener {
                override fun onMapLoaded() {
                    isMapLoaded = true
                    fetchCityConfigs()
                }
            })
        } else {
            onHotelsLoaded(hotels)
        }
        btn_hotel_list.setOnClickListener { onBackPressed() }
        txt_map_tips_close.setOnClickListener {
            txt_map_tips_close.visibility = View.GONE
        }
        if (hotelType == 8192){
            filter_group.visibility = View.GONE
        }else {
            filter_group.visibility = View.VISIBLE
        }
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Brings the card at position into view. A position at or before the first visible card is
     * scrolled to directly, and one inside the visible range scrolls by that child's top offset.
     * One past the last visible card is scrolled to and also recorded in pendingPosition, with
     * pendingScroll set.
     */
    private fun smoothScrollToHotel(mRecyclerView: RecyclerView, position: Int) {
        // get first element of visible view
        val firstVisible = mRecyclerView.getChildLayoutPosition(mRecyclerView.getChildAt(0))
        // get last element of visible view
        val lastVisible = mRecyclerView.getChildLayoutPosition(mRecyclerView.getChildAt(mRecyclerView.childCount - 1))
        when {
            position <= firstVisible -> mRecyclerView.smoothScrollToPosition(position)
            position < lastVisible -> {
                val movePosition = position - firstVisible
                if (movePosition in 0..(mRecyclerView.childCount - 1)) {
                    val top = mRecyclerView.getChildAt(movePosition).top
                    mRecyclerView.smoothScrollBy(0, top)
                }
            }
            else -> {
                mRecyclerView.smoothScrollToPosition(position)

                // set pending scroll
                pendingPosition = position
                pendingScroll = true
            }
        }
    }

    /**
     * Updates the brand toolbar label. Selected brands only mark it selected, and a price range
     * description replaces the text. Otherwise the label resets to the brand label for type 8192
     * or to the brand-and-price label for the other types. It must run after selBrands or
     * rangeDesc change.
     */
    private fun loadFestivalProgress() {
        if (selBrands.size > 0) {
            brand_text?.isSelected = true
        } else if (rangeDesc.isNotEmpty()) {
            brand_text?.text = rangeDesc
            brand_text?.isSelected = true
        } else {
            brand_text?.isSelected = false
            if (hotelType == 8192) {
                brand_text?.text = resources.getText(R.string.label_main_brand)
            } else {
                brand_text?.text = resources.getText(R.string.label_main_brand_and_price)
            }
        }
    }

    /**
     * 更新筛选条件及其选中状态
     */
    private fun setupToolbar() {
        // Keys are comma-joined and the trailing comma dropped, so {"x","y"} gives "x,y"; HashMap
        // iteration decides the key order.
        filter = if (selFilters.size > 0) {
            val builder = StringBuilder()
            for (key in selFilters.keys) {
                builder.append(key)
                builder.append(",")
            }
            builder.substring(0, builder.length - 1)
        } else {
            ""
        }
        filter_text?.isSelected = filter.isNotEmpty()
    }

    /**
     * Feeds the config arrays to the brand and filter windows, re-derives the selection strings
     * and labels, and binds the toolbar click handlers. With a null config the windows keep their
     * old data and the service row gets no services. The brand and filter bars respond to taps
     * only after a config has been applied here.
     */
    private fun applyCityConfigs(cfg: JsonObject?) {
        var hotelServices = JsonArray()
        if (cfg != null) {
            hotelServices = cfg.getAsJsonArray("services")
            brandWindow.setBrands(cfg.getAsJsonArray("brands"))
            filterWindow.setFilters(cfg.getAsJsonArray("group_service_filter"))
        }
        updateSelectedBrands()
        loadFestivalProgress()
        setupToolbar()

        // A tap on either bar is ignored while loading, and the window is given the current
        // selection before it shows.
        brand_group.setOnClickListener {
            if (!loading) {
                brandWindow.setPrice(priceMax, priceMin)
                brand_arrow.isSelected = true
                brand_text.isSelected = true
                brandWindow.setSelected(selBrands)
                brandWindow.show(filter_container_layout, main_content)
            }
        }
        filter_group.setOnClickListener {
            if (!loading) {
                filterWindow.setSelected(selFilters)
                filter_arrow.isSelected = true
                filter_text.isSelected = true
                filterWindow.show(filter_container_layout, main_content)
            }
        }

        // The service row is built only for type 0 and only when the config lists services; for
        // other types its visibility is left as it was. Changing a service reloads the hotels.
        if (hotelType == 0) {
            if (hotelServices.size() > 0) {
                serviceAdapter = ServiceAdapter{ list ->
                    selServices = list
                    page = 0
                    getHotels()
                }.apply {
                    setServices(hotelServices)
                    setSelected(this@HotelMapActivity.selServices)
                }
                service_rv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                service_rv.adapter = serviceAdapter
                service_rv.visibility = View.VISIBLE
            } else {
                service_rv.visibility = View.GONE
            }
        }
    }

    /**
     * Same joining as setupToolbar, but over selBrands, with "all" when the map is empty.
     */
    private fun updateSelectedBrands() {
        brand = if (selBrands.isNotEmpty()) {
            val builder = StringBuilder()
            for (key in selBrands.keys) {
                builder.append(key)
                builder.append(",")
            }
            builder.substring(0, builder.length - 1)
        } else {
            "all"
        }
    }

    /**
     * Returns the selections to the caller as key-to-JSON-string maps, the format onCreate parses,
     * together with the current city code, always with RESULT_OK.
     */
    override fun onBackPressed() {
        val intent = Intent()
        val bundle = Bundle()
        var map = HashMap<String, String>()
        for (key in selServices.keys)
            map[key] = selServices[key].toString()
        bundle.putSerializable("sel_service", map)
        map = HashMap()
        for (key in selBrands.keys)
            map[key] = selBrands[key].toString()
        bundle.putSerializable("sel_brand", map)
        map = HashMap()
        for (key in selFilters.keys)
            map[key] = selFilters[key].toString()
        bundle.putSerializable("sel_filter", map)
        intent.putExtra("city_code", city?.code)
        intent.putExtras(bundle)
        setResult(Activity.RESULT_OK, intent)
        super.onBackPressed()
    }

    /**
     * Forwarded so the map view keeps its own state across recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        hotelMap.onSaveInstanceState(outState)
    }

    /**
     * 展示当前位置标记
     */
    private fun showLocationMarker(): Boolean {
        locationMarker?.remove()
        if (!isPoiSearch && (locationInfo?.lat ?: 0.0) > 0 && (locationInfo?.lng ?: 0.0) > 0) {
            val options = MarkerOptions().apply {
                draggable(false)
                position(LatLng(locationInfo?.lat ?: 0.0, locationInfo?.lng ?: 0.0))
                icon(BitmapDescriptorFactory.fromResource(R.drawable.my_location_icon))
                anchor(0.5f, 1.0f)
            }
            locationMarker = aMap.addMarker(options)
            return true
        }
        return false
    }

    /**
     * Redraws the markers for ahs and moves the camera. aMap.clear also removes the location
     * marker, so it is re-added first. Each hotel with positive coordinates and lat below lng gets
     * a marker whose snippet is its array index, which the marker tap handler reads back. With
     * markers, the camera fits their bounds with 50 dp padding (150 px at density 3); otherwise it
     * pans to centerLat/centerLng.
     */
    private fun showHotelsOnMap(ahs: Array<Hotel>) {
        aMap.clear()
        builder = LatLngBounds.Builder()
        markerCount = if (showLocationMarker()) 1 else 0
        if (ahs.isNotEmpty()) {
            for (i in ahs.indices) {
                val hotel = ahs[i]
                if (hotel.lat > 0 && hotel.lng > 0 && hotel.lat < hotel.lng) {
                    val hotelMarker = MarkerOptions().apply {
                        draggable(false)
                        snippet(i.toString())
                        title(hotel.name)
                        position(LatLng(hotel.lat, hotel.lng))
                        anchor(0.5f, 1.0f)
                        icon(BitmapDescriptorFactory.fromBitmap(Utils.createMarkerBitmap(this@HotelMapActivity, CityRepository.getBrandIcon(this@HotelMapActivity, hotel.brand), hotel.price, hotel.enable)))
                    }
                    aMap.addMarker(hotelMarker)
                    Utils.log("include lat = ${hotel.lat} lng = ${hotel.lng} build num = $markerCount")
                    builder.include(LatLng(hotel.lat, hotel.lng))
                    markerCount++
                }
            }
        }
        // Re-arm so the camera-change listener records where this move ends.
        cameraPending = true
        // Before the map has loaded, the camera move is queued on the map-loaded listener.
        // Afterwards that listener is cleared and the camera moves immediately.
        if (!isMapLoaded) {
            aMap.setOnMapLoadedListener {
                if (markerCount > 0) {
                    aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toInt()), 1000, null)
                } else {
                    aMap.animateCamera(CameraUpdateFactory.changeLatLng(LatLng(centerLat, centerLng)), 1000, null)
                }
                markerCount = 0
            }
            isMapLoaded = false
        } else {
            aMap.setOnMapLoadedListener(null)
            if (markerCount > 0) {
                aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toInt()), 1000, null)
            } else {
                aMap.animateCamera(CameraUpdateFactory.changeLatLng(LatLng(centerLat, centerLng)), 1000, null)
            }
            markerCount = 0
        }
    }

    /**
     * 逆地理编码查询
     */
    private fun reverseGeocode(lng: LatLng) {
        timeoutHandler.sendEmptyMessage(-1879048191)
        val geocoderSearch = GeocodeSearch(this)
        geocoderSearch.setOnGeocodeSearchListener(regeocodeListener)
        tLat = lng.latitude
        tLng = lng.longitude
        geocoderSearch.getFromLocationAsyn(RegeocodeQuery(LatLonPoint(lng.latitude, lng.longitude), 200f, "autonavi"))
    }

    /**
     * Shows the cards for a non-empty result. An empty or null result hides the list and shows a
     * dialog whose action resets to a location- or city-centred search with no brand or filter
     * selections, keeping the price range and services, and reloads. Loading is cleared here, so
     * the dialog's later reload is not skipped.
     */
    private fun onHotelsLoaded(hotels: Array<Hotel>?) {
        if (hotels != null && hotels.isNotEmpty()) {
            rv_map_hotel.visibility = View.VISIBLE
            updateHotelList(hotels)
        } else {
            val dialog: HotelMapNoDataDialog
            dialog = HotelMapNoDataDialog(this) {
                if (Utils.isLocationInCity(locationInfo, city)) {
                    sort = "dis"
                    centerLat = locationInfo?.lat ?: 0.0
                    centerLng = locationInfo?.lng ?: 0.0
                } else {
                    sort = "rec"
                    centerLat = city?.gaode_lat ?: 0.0
                    centerLng = city?.gaode_lng ?: 0.0
                }
                brand = "all"
                filter = ""
                page = 0
                selFilters.clear()
                selBrands.clear()
                setupToolbar()
                loadFestivalProgress()
                getHotels()
            }
            dialog.show()
            rv_map_hotel.visibility = View.GONE
        }
        setLoadingState(false)
        showHotelsOnMap(hotels ?: arrayOf())
    }

    /**
     * Gives the adapter the stored device position only when the user is in the city, so it can
     * show distances; otherwise -1 marks that there is no position.
     */
    private fun updateHotelList(ahs: Array<Hotel>) {
        hotelListAdapter?.let {
            if (Utils.isLocationInCity(locationInfo, city)) {
                val each = dataManager.getLocationInfo()
                it.setLocation(true, each?.lat ?: -1.0, each?.lng ?: -1.0)
            } else {
                it.setLocation(false, -1.0, -1.0)
            }
            it.setItems(ahs)
        }
    }

    /**
     * Toggles loading and, together with it, map gestures, the location button and service chip
     * taps.
     */
    private fun setLoadingState(state: Boolean) {
        loading = state
        serviceAdapter?.setClickable(!state)
        if (state) {
            aMap.uiSettings.setAllGesturesEnabled(false)
            map_location_btn.isEnabled = false
        } else {
            aMap.uiSettings.setAllGesturesEnabled(true)
            map_location_btn.isEnabled = true
        }
    }

    /**
     * Dates are re-read on each resume, so the date label follows whatever CalendarHelper
     * currently holds.
     */
    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        hotelMap.onResume()
        CalendarHelper.initDates(this)
        mDate = CalendarHelper.getDates()
        updateDateText()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onPause() {
        super.onPause()
        hotelMap.onPause()
    }

    override fun onDestroy() {
        hotelMap.onDestroy()
        toast.dismiss()
        super.onDestroy()
    }

    /**
     * Picks the date label by type. Type 12288 and the other non-zero types show one highlighted
     * date from getHourDates, with no arrow and a click that does nothing. Type 0 shows the start
     * and end from mDate with a down arrow and opens the date dialog, so mDate must be set before
     * a type 0 call.
     */
    private fun updateDateText() {
        val d = ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_down_gray, theme)
        when(hotelType){
            12288 -> {
                val date = CalendarHelper.getHourDates()
                date_text?.text = buildHighlightText(R.string.label_wee_hour_format, Utils.getDateString(date[1], "MM-dd"))
                date_text?.setCompoundDrawables(null, null, null, null)
                date_text?.setOnClickListener { }
            }
            0 -> {
                val dates = mDate
                date_text?.text = getString(R.string.hotel_map_date_nor_format, Utils.getDateString(dates!![1], "MM-dd"), Utils.getDateString(dates[2], "MM-dd"))
                date_text?.setCompoundDrawables(null, null, d, null)
                date_text?.setOnClickListener {
                    dateChoiceDialog.also {
                        it.setSupportStatus(if (city?.has_btg == true) 0 else 1, city?.name?:"", getSearchType())
                        it.setHeaderLis{
                            hotelType = resolveHotelType()
                            if (hotelType == 8192){
                                filter_group.visibility = View.GONE
                            }else {
                                filter_group.visibility = View.VISIBLE
                            }
                            brandWindow.setHotelType(hotelType)
                            updateDateText()
                            fetchCityConfigs()
                        }
                    }.show()
                }
            }
            else -> {
                val date = CalendarHelper.getHourDates()
                date_text?.text = buildHighlightText(R.string.hotel_map_date_spc_format, Utils.getDateString(date[1], "MM-dd"))
                date_text?.setCompoundDrawables(null, null, null, null)
                date_text?.setOnClickListener { }
            }
        }
    }

    /**
     * Formats textID with arg and colours from offset arg.length to the end. For example, arg
     * "05-20" (5 chars) in a 12-char result colours characters 5 to 11.
     */
    private fun buildHighlightText(textID: Int, arg: String): Spanned {
        val srcText = getString(textID, arg)
        val spannable = SpannableString(srcText)
        //设置特定字体颜色
        val specialStart = arg.length
        val specialEnd = srcText.length
        val span = ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.special_text_color, theme))
        spannable.setSpan(span, specialStart, specialEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    /**
     * Sends the hotel query for the current state. While loading is already true it keeps that
     * state and sends nothing, so callers that reload after a search must clear loading first.
     * Dates come from CalendarHelper indices 1 and 2, formatted as yyyy-MM-dd.
     */
    fun getHotels() {
        if (loading) {
            setLoadingState(true)
        } else {
            setLoadingState(true)
            //日期
            val dates = CalendarHelper.getDates()
            val token = dataManager.getAuthToken()
            when (hotelType) {
                0 -> {
                    val map = HashMap<String, String>()
                    map["city_code"] = city?.code ?: ""
                    map["auth_token"] = token
                    // For type 0 only, a centre of -1 falls back to the device location; with
                    // neither, lat and lng are left out.
                    if (centerLat > -1 && centerLng > -1) {
                        map["lat"] = centerLat.toString()
                        map["lng"] = centerLng.toString()
                    } else if (locationInfo !=null) {
                        map["lat"] = locationInfo!!.lat.toString()
                        map["lng"] = locationInfo!!.lng.toString()
                    }
                    Log.d("upsilon", map.filterKeys { it != "auth_token" }.toString())
                    map["brand"] = brand
                    map["page"] = "0"
                    map["sort"] = sort
                    map["filter"] = filter
                    map["start_date"] = Utils.getDateString(dates[1], "yyyy-MM-dd")
                    map["end_date"] = Utils.getDateString(dates[2], "yyyy-MM-dd")
                    // Price bounds are sent only when they differ from the 0 to 1000 default.
                    if (priceMax != 1000 || priceMin != 0) {
                        map["price_min"] = priceMin.toString()
                        map["price_max"] = priceMax.toString()
                    }
                    if (selServices.size > 0) {
                        // Keys "a" and "b" print as "[a, b]"; cutting the brackets and spaces
                        // gives "a,b".
                        val services = selServices.keys.toString().let {
                            it.substring(1, it.length - 1) // cut off square bracket
                        }.replace(" ", "")
                        map["services"] = services
                    }
                    val userInfo = dataManager.getUserInfo()
                    map["tags"] = userInfo?.tags ?: ""
                    hotelApi.getHotelList(map).enqueue(hotelListCallback)
                }
                // Type 8192 uses a separate endpoint and sets is_hour=1. It sends filter only when
                // non-empty and sends no tags.
                8192 -> {
                    val params = HashMap<String, String>()
                    params["city_code"] = city?.code ?: ""
                    params["auth_token"] = token
                    params["lat"] = centerLat.toString()
                    params["lng"] = centerLng.toString()
                    params["brand"] = brand
                    params["page"] = "0"
                    params["sort"] = sort
                    if (filter.isNotEmpty()) {
                        params["filter"] = filter
                    }
                    params["start_date"] = Utils.getDateString(dates[1], "yyyy-MM-dd")
                    params["end_date"] = Utils.getDateString(dates[2], "yyyy-MM-dd")
                    params["end_date"] = Utils.getDateString(dates[2], "yyyy-MM-dd")
                    params["is_hour"] = "1"
                    if (priceMax != 1000 || priceMin != 0) {
                        params["price_min"] = priceMin.toString()
                        params["price_max"] = priceMax.toString()
                    }
                    if (selServices.size > 0) {
                        val services = selServices.keys.toString().let {
                            it.substring(1, it.length - 1) // cut off square bracket
                        }.replace(" ", "")
                        params["services"] = services
                    }
                    hotelApi.getHourHotelList(params).enqueue(hourHotelCallback)
                }
                else -> {
                    // Every other type uses the same list endpoint as type 0 but always sends
                    // centerLat/centerLng as they are.
                    val map = HashMap<String, String>()
                    map["city_code"] = city?.code ?: ""
                    map["auth_token"] = token
                    map["lat"] = centerLat.toString()
                    map["lng"] = centerLng.toString()
                    map["brand"] = brand
                    map["page"] = "0"
                    map["sort"] = sort
                    map["filter"] = filter
                    map["start_date"] = Utils.getDateString(dates[1], "yyyy-MM-dd")
                    map["end_date"] = Utils.getDateString(dates[2], "yyyy-MM-dd")
                    if (priceMax != 1000 || priceMin != 0) {
                        map["price_min"] = priceMin.toString()
                        map["price_max"] = priceMax.toString()
                    }
                    if (selServices.size > 0) {
                        val services = selServices.keys.toString().let {
                            it.substring(1, it.length - 1) // cut off square bracket
                        }.replace(" ", "")
                        map["services"] = services
                    }
                    val userInfo = dataManager.getUserInfo()
                    map["tags"] = userInfo?.tags ?: ""
                    hotelApi.getHotelList(map).enqueue(hotelListCallback)
                }
            }
        }
    }

    /**
     * Handles the city picker (request 123). An unknown code falls back to the stored city, which
     * is saved either way. On a real change, the btg preference is turned off for a city without
     * has_btg, and a stored start date 90 or more days from today clears both stored dates. All
     * selections, the price range, sort and centre then reset, and the configs and hotels reload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 123 && resultCode == Activity.RESULT_OK && data != null) {
            val targetCityCode = data.getStringExtra("city_code")
            var city3 = CityRepository.getCityByCode(this, targetCityCode)
            if (city3 == null) {
                city3 = dataManager.getCity()
            }
            dataManager.setCity(city3)
            if (city?.code != targetCityCode) {
                Utils.log("get city > $city3")
                if (city3 != null && !city3.has_btg) {
                    preferenceManager.setBtgEnabled(false)
                }
                val fromCache = preferenceManager.getStartDate()
                // The cached start date is stored in the "yyyy年MM月dd日" pattern.
                val startDate = Utils.parseDate(fromCache, "yyyy年MM月dd日")
                val now = Calendar.getInstance()
                Utils.log("now ${Utils.getDateString(now, "MM-dd")}")
                Utils.log("startDate ${Utils.getDateString(startDate, "MM-dd")}")
                val day = Utils.daysBetween(now, startDate)
                Utils.log("差 $day 天")
                if (day >= 90) {
                    preferenceManager.setStartDate("")
                    preferenceManager.setEndDate("")
                }
            }
            city = city3
            // Same reset as the no-data dialog: users in the city search by distance from their
            // position, and everyone else searches by recommendation from the city centre.
            if (Utils.isLocationInCity(locationInfo, city)) {
                sort = "dis"
                centerLat = locationInfo?.lat ?: 0.0
                centerLng = locationInfo?.lng ?: 0.0
            } else {
                sort = "rec"
                centerLat = city?.gaode_lat ?: 0.0
                centerLng = city?.gaode_lng ?: 0.0
            }
            hotels = null
            page = 0
            redirectType = 4194560
            lastCityCode = ""
            isPoiSearch = false
            city_text.text = city?.name ?: ""
            selFilters.clear()
            filter = ""
            setupToolbar()
            brand = "all"
            selBrands.clear()
            priceMax = 1000
            priceMin = 0
            rangeDesc = ""
            serviceAdapter?.clearSelection()
            loadFestivalProgress()
            fetchCityConfigs()
        }
    }

    /**
     * Refreshes mDate and loads the current city's configs, ending with getHotels whatever the
     * outcome. Only a successful response with result_code 0 updates cityConfigs, may force sort
     * to "rec" and reapplies the widgets. A failed call or an HTTP error also shows a toast.
     */
    private fun fetchCityConfigs() {
        mDate = CalendarHelper.getDates()
        hotelApi.getCityConfigs(city?.code ?: "").enqueue(object : Callback<ApiResponse<JsonObject>> {
            override fun onFailure(call: Call<ApiResponse<JsonObject>>?, t: Throwable?) {
                t?.printStackTrace()
                CrashReport.postCatchedException(t)
                newRecRule = false
                toast.show(R.string.label_api_no_response)
                getHotels()
            }

            override fun onResponse(call: Call<ApiResponse<JsonObject>>?, response: Response<ApiResponse<JsonObject>>?) {
                if (response!!.isSuccessful) {
                    val body = response.body()!!
                    if (body.result_code == 0) {
                        cityConfigs = body.data
                        // True only when new_rec_rule_city exists, is a primitive and reads as
                        // true.
                        newRecRule = body.data?.has("new_rec_rule_city") == true
                                && body.data?.get("new_rec_rule_city")?.isJsonPrimitive == true
                                && body.data?.get("new_rec_rule_city")?.asBoolean ?: false
                        if (newRecRule) {
                            sort = "rec"
                        }
                        applyCityConfigs(cityConfigs)
                    } else {
                        newRecRule = false
                    }
                } else {
                    newRecRule = false
                    toast.show(R.string.label_api_no_response)
                }
                getHotels()
            }
        })
    }

    /**
     * Takes data.hotels from a successful response with result_code 0. Any failure, error code or
     * empty list becomes an empty array, which onHotelsLoaded shows as the no-data dialog.
     */
    private inner class HotelListCallback : Callback<ApiResponse<HotelListData>> {
        override fun onFailure(call: Call<ApiResponse<HotelListData>>?, t: Throwable?) {
            hotels = arrayOf()
            onHotelsLoaded(hotels)
            setLoadingState(false)
        }

        override fun onResponse(call: Call<ApiResponse<HotelListData>>?, response: Response<ApiResponse<HotelListData>>?) {
            hotels = if (response?.isSuccessful == true && response.body()?.result_code == 0) {
                response.body()?.data?.hotels?.takeIf { it.isNotEmpty() } ?: arrayOf()
            } else {
                arrayOf()
            }
            onHotelsLoaded(hotels)
        }
    }

    /**
     * For type 8192 the response data is the hotel array itself; the same empty-array rules apply.
     */
    private inner class HourHotelCallback : Callback<ApiResponse<Array<Hotel>>> {
        override fun onFailure(call: Call<ApiResponse<Array<Hotel>>>?, t: Throwable?) {
            hotels = arrayOf()
            onHotelsLoaded(hotels)
        }

        override fun onResponse(call: Call<ApiResponse<Array<Hotel>>>?, response: Response<ApiResponse<Array<Hotel>>>?) {
            hotels = if (response?.isSuccessful == true && response.body()?.result_code == 0) {
                response.body()?.data?.takeIf { it.isNotEmpty() } ?: arrayOf()
            } else {
                arrayOf()
            }
            onHotelsLoaded(hotels)
        }
    }

    /**
     * Stops the timeout, resets countdown and treats rCode 1000 with an address as success. The
     * city name is cut at the first ASCII or full-width opening bracket, so "Foo(Bar)" gives
     * "Foo". If the address contains that name, the searched point becomes the centre with
     * distance sort and the hotels reload; otherwise an out-of-city toast shows. Any other outcome
     * shows a search-failed toast.
     */
    private inner class RegeocodeListener : GeocodeSearch.OnGeocodeSearchListener {
        override fun onRegeocodeSearched(result: RegeocodeResult, rCode: Int) {
            timeoutHandler.removeMessages(-1879048191)
            countdown = 20
            if (rCode == 1000 && result.regeocodeAddress != null) {
                result.regeocodeAddress.formatAddress?.let {
                    if (it.contains(city!!.name.split(Regex("\\(|（")).first())) {
                        centerLat = tLat
                        centerLng = tLng
                        sort = "dis"
                        // Loading must be cleared before getHotels, which sends nothing while
                        // loading is true.
                        setLoadingState(false)
                        getHotels()
                        return
                    } else {
                        setLoadingState(false)
                        toast.show(getString(R.string.warning_touch_out_city, city!!.name))
                        return
                    }
                }
            }
            setLoadingState(false)
            toast.show(R.string.warning_touch_search_failed)
        }

        override fun onGeocodeSearched(result: GeocodeResult, rCode: Int) {}
    }

    /**
     * Maps the type that resolveHotelType gives now: 8192 to 1001, 12288 to 1002 and anything else
     * to 1004.
     */
    private fun getSearchType(): Int =
            when (resolveHotelType()) {
                8192 -> 1001
                12288 -> 1002
                else -> 1004
            }

    /**
     * Chooses a type from the current hour and the start and end hours of the am_hotel and
     * hour_hotel entries in the stored service config, defaulting to 0-5 and 8-19, with inclusive
     * bounds. With the defaults, hour 3 or 5 gives 12288, hour 10 or 19 gives 8192, hour 6 or 7
     * gives 2162688, and hour 21 gives 2228224.
     */
    private fun resolveHotelType(): Int {
        val prefs = preferenceManager.getServiceConfig()
        val services = arrayListOf<BusService>()
        // Without "services" the list stays empty, so every default hour applies.
        if (prefs.has("services")) {
            services.addAll(Gson().fromJson(prefs.get("services"), Array<BusService>::class.java))
        }
        val hour = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
        val hourHotel = services.firstOrNull { it.type == "am_hotel" }
        val minuteHotel = services.firstOrNull { it.type == "hour_hotel" }
        val hourHotelStartTime = hourHotel?.start_time?.toInt() ?: 0
        val hourHotelEndTime = hourHotel?.end_time?.toInt() ?: 5
        val minuteHotelStartTime = minuteHotel?.start_time?.toInt() ?: 8
        val minuteHotelEndTime = minuteHotel?.end_time?.toInt() ?: 19

        return if (hourHotelStartTime > hour || hourHotelEndTime < hour) {
            if (hourHotelEndTime > hour || minuteHotelStartTime <= hour) {
                if (minuteHotelStartTime > hour || minuteHotelEndTime < hour) {
                    2228224
                } else {
                    8192
                }
            } else {
                2162688
            }
        } else {
            12288
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Tracing hook; the key event is then passed on unchanged.
        NBSActionInstrumentation.onKeyDownAction(keyCode, javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onStart() {
        // Start and stop are reported to the application-state monitor before delegating.
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }

    @JvmField
    var _nbs_trace: NBSTraceUnit? = null

    //逆地理编码超时倒计时
    private inner class TimeoutHandler : Handler() {
        /**
         * The first message arrives at once, and each tick re-sends itself a second later while
         * countdown is positive. With countdown at 20, the timeout therefore fires about 20
         * seconds after the search starts; it then clears loading and shows a no-hotel toast. A
         * returning search removes the pending message first.
         */
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            when(msg.what) {
                -1879048191 -> {
                    if (countdown > 0) {
                        countdown--
                        sendEmptyMessageDelayed(-1879048191, 1000)
                    } else {
                        removeMessages(-1879048191)
                        setLoadingState(false)
                        toast.show(R.string.warning_search_no_hotel)
                        countdown = 20
                    }
                }
            }
        }
    }

    companion object {
        const val TAG = "HotelMapActivity"
    }
}
