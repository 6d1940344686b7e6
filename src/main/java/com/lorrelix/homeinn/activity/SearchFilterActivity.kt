/*
 * Runs a keyword search screen for hotels and points of interest in the current city, and shows
 * area shortcuts (regions, subways, landmarks) while the input is empty. Each change to the
 * filtered text resets paging and sends a hotel query and a POI query through Retrofit. Both
 * replies append to shared lists and call showSearchResults, which redraws only when the reply's
 * keyword still matches the current one. Hotel paging walks local results first and then switches
 * to non-local ones. A pick from results, history or area shortcuts either returns an Intent
 * result to a caller waiting for one, or opens the hotel list, hotel room, area or metro screen.
 * Request code 811 routes area and metro picks back through onActivityResult.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.an.xrecyclerview.view.XRecyclerView
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.growingio.android.sdk.collection.GrowingIO
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.HotelResultAdapter
import com.lorrelix.homeinn.adapter.SearchFiltersAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.api.InitAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.SwitchCityDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.AreaInfo
import com.lorrelix.homeinn.model.City3
import com.lorrelix.homeinn.model.Hotel2
import com.lorrelix.homeinn.model.Poi
import com.lorrelix.homeinn.util.CityRepository
import com.lorrelix.homeinn.util.Utils
import java.util.regex.Pattern
import kotlinx.android.synthetic.main.activity_search_filters.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchFilterActivity : BaseActivity() {

    /**
     * Set from DataManager in onCreate. Both search calls need its name, and the area fetch, the
     * metro screen and the POI city checks use its code.
     */
    private var city: City3? = null

    /**
     * Filled only by a successful area reply and passed whole to the area screen. The three lists
     * are held separately so the filter adapter can be refilled after the input is cleared or
     * history is wiped.
     */
    private var areaData: AreaInfo? = null
    private var regions: Array<AreaInfo.AreaItem>? = null
    private var subways: Array<AreaInfo.AreaItem>? = null
    private var landmarks: Array<AreaInfo.AreaItem>? = null

    private lateinit var mLayoutManager: LinearLayoutManager

    private lateinit var mResultAdapter: HotelResultAdapter
    private lateinit var mSearchFiltersAdapter: SearchFiltersAdapter

    private lateinit var dataManager: DataManager

    /**
     * Hotel results gathered for the current keyword across pages; cleared when the keyword
     * changes or the input becomes empty.
     */
    private var hotels = ArrayList<Hotel2>()
    private var pois = ArrayList<Poi>()
    /**
     * Handed to the result adapter on every redraw and replaced by an empty array when the input
     * is cleared.
     */
    private var supperRegion = JsonArray()

    private var isHotelLoaded = false
    /**
     * Forwarded to the result adapter with each redraw; the page-size rules in searchHotels set
     * it.
     */
    private var hasHotelMore = false

    private var isPoiLoaded = false

    private var isSupperLoaded = true

    /**
     * While true, searches skip the progress status, so loading another page keeps the current
     * list on screen.
     */
    private var isLoadMore = false

    /**
     * Guards loadData so the area request made on each onResume repeats only until one reply
     * succeeds.
     */
    private var areaLoaded = false
    private var gson: Gson? = null

    private lateinit var initApi: InitAPIService
    private lateinit var hotelApi: HotelAPIService

    /**
     * Read from the launching Intent. openHotelRoom maps it to the sale_type extra, and only 0,
     * 8192 and 12288 open a hotel.
     */
    private var hotelType = 0

    /**
     * Overwritten in onCreate from the Intent, with a default of 0, and echoed back unchanged by
     * onBackPressed.
     */
    private var searchType: Int = 4194560
    private var keyword = ""
    /**
     * Taken from the Intent's search_distance extra and returned by onBackPressed only when
     * searchType is 4194564.
     */
    private var searchKey: String = ""

    /**
     * Zero-based page counters sent with each request. The load-more handlers increment them
     * before calling the search.
     */
    private var hotelPage = 0
    private var poiPage = 0
    /**
     * 1 while hotel results come from the local phase, and 0 once searchHotels has switched to the
     * non-local phase. Every new keyword resets it to 1.
     */
    private var local = 1

    /**
     * A successful body stores the three area lists and marks them loaded. The filter adapter is
     * refilled in every response case, with null lists if nothing has ever loaded.
     */
    private val areaCallback = object : Callback<ApiResponse<AreaInfo>> {
        override fun onResponse(call: Call<ApiResponse<AreaInfo>>?, response: Response<ApiResponse<AreaInfo>>?) {
            showStatus(STATUS_DONE)
            if (response != null && response.isSuccessful) {
                response.body()?.data?.let {
                    areaLoaded = true
                    areaData = it
                    regions = areaData?.regions
                    subways = areaData?.subways
                    landmarks = areaData?.landmarks
                }
            }
            // Runs outside the success check, so an error body still refreshes the adapter with
            // whatever lists are held.
            mSearchFiltersAdapter.setAreas(regions, subways, landmarks)
        }

        override fun onFailure(call: Call<ApiResponse<AreaInfo>>?, t: Throwable?) {
            // areaLoaded stays false here, so the next onResume asks again.
            showStatus(STATUS_ERROR_NETWORK)
        }
    }

    private var hotelName: String = ""
    private var hotelBrand: String = ""
    private var hotelBrandCategory: String = ""
    /**
     * Stays -1 until a hotel is opened from a list position or the first result is recorded. Both
     * analytics events send it as a string.
     */
    private var listPosition = -1
    @JvmField
    var _nbs_trace: NBSTraceUnit? = null

    /**
     * Wires up the APIs, the result and filter adapters, the input watcher and the click handlers.
     * The lambdas capture lat, lng and sameCity, which are read only once here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_filters)
        dataManager = DataManager(this)
        back_btn.setOnClickListener { onBackPressed() }
        CityRepository.instance.loadCities(this)
        gson = Gson()
        val apiFactory = ApiFactory
        initApi = apiFactory.create(InitAPIService::class.java, dataManager)
        hotelApi = apiFactory.create(HotelAPIService::class.java, dataManager, true)
        val lat = intent.getDoubleExtra("lat", 0.0)
        val lng = intent.getDoubleExtra("lng", 0.0)
        city = dataManager.currentCity()
        // Computed once from the location city and the current city. It chooses the distance
        // string formats and is also passed to the result adapter.
        val sameCity = Utils.isSameCity(dataManager.locationCity(), city)

        hotelType = intent.getIntExtra("hotel_type", 0)
        searchType = intent.getIntExtra("searchType", 0)

        // Falls back to empty when the extra is absent, so onBackPressed never puts a null key.
        searchKey = intent.getStringExtra("search_distance") ?: ""

        // A hotel tap records the hotel and its name in history, then opens its room with the
        // tapped position for analytics.
        val onHotelClick = { hotel: Hotel2, position: Int ->
            CityRepository.instance.saveHotelHistory(this@SearchFilterActivity, hotel)
            CityRepository.instance.saveKeywordHistory(this@SearchFilterActivity, hotel.name)
            openHotelRoom(hotel, lat, lng, sameCity, position)
            Unit
        }

        // A POI tap records history and then compares the POI's city with the current city. Only a
        // known city with a non-empty, different code goes through the switch dialog.
        val onPoiClick = { poi: Poi ->
            CityRepository.instance.savePoiHistory(this, poi)
            CityRepository.instance.saveKeywordHistory(this, poi.name)
            val repository = CityRepository.instance
            val cityName = repository.findCityByCode(this@SearchFilterActivity, poi.city_code ?: "")
            val cityCode = cityName?.code
            if (cityName != null && cityCode != null && cityCode.isNotEmpty() && dataManager.currentCity()?.code != cityName.code) {
                // On confirm, a caller waiting for a result gets the POI search plus its
                // city_code. Otherwise the POI's city becomes the current city before the hotel
                // list opens.
                val dialog = SwitchCityDialog(this@SearchFilterActivity).setTip(cityName.name).confirm(View.OnClickListener {
                    if (callingActivity != null) {
                        val intentResult = Intent()
                        intentResult.putExtra("search_type", 4194560)
                        intentResult.putExtra("search_key", poi.name)
                        intentResult.putExtra("is_poi_search", true)
                        // Results sent to a caller use search_lat and search_lng, while Intents
                        // for HotelListActivity use lat and lng.
                        intentResult.putExtra("search_lat", poi.lat)
                        intentResult.putExtra("search_lng", poi.lng)
                        intentResult.putExtra("city_code", poi.city_code)
                        setResult(Activity.RESULT_OK, intentResult)
                        finish()
                    } else {
                        dataManager.saveCity(cityName)
                        val intent = Intent(this@SearchFilterActivity, HotelListActivity::class.java)
                        intent.putExtra("search_type", 4194560)
                        intent.putExtra("search_key", poi.name)
                        intent.putExtra("is_poi_search", true)
                        intent.putExtra("lat", poi.lat)
                        intent.putExtra("lng", poi.lng)
                        // Uses the code of the matched city rather than the POI's raw city_code.
                        intent.putExtra("city_code", cityName.code)
                        startActivity(intent)
                    }

                })
                dialog.cancel(View.OnClickListener { dialog.dismiss() })
                dialog.show()
            } else {
                // Same city, or no matching city: the same extras without city_code, so the caller
                // keeps its city.
                if (callingActivity != null) {
                    val intentResult = Intent()
                    intentResult.putExtra("search_type", 4194560)
                    intentResult.putExtra("search_key", poi.name)
                    intentResult.putExtra("is_poi_search", true)
                    intentResult.putExtra("search_lat", poi.lat)
                    intentResult.putExtra("search_lng", poi.lng)
                    setResult(Activity.RESULT_OK, intentResult)
                    finish()
                } else {
                    val intent = Intent(this, HotelListActivity::class.java)
                    intent.putExtra("search_type", 4194560)
                    intent.putExtra("search_key", poi.name)
                    intent.putExtra("is_poi_search", true)
                    intent.putExtra("lat", poi.lat)
                    intent.putExtra("lng", poi.lng)
                    startActivity(intent)
                }
            }
        }

        // A tapped city row carries a JsonObject. Each field is read only when present and
        // primitive, and otherwise falls back to empty, false or 0.0.
        val onCitySelected = { supper: JsonObject ->
            Log.d("city", "city = $supper")
            val cityName: String = if (supper.has("city_name") && supper["city_name"].isJsonPrimitive) {
                supper["city_name"].asString
            } else {
                ""
            }
            if (cityName.isNotEmpty() && cityName != city?.name) {
                val dialog = SwitchCityDialog(this@SearchFilterActivity).setTip(if (supper.has("city_name") && supper["city_name"].isJsonPrimitive) {
                    supper["city_name"].asString
                } else {
                    ""
                }).confirm(View.OnClickListener {
                    // Without a caller waiting for a result, confirming starts nothing.
                    if (callingActivity != null) {
                        val intent = Intent()
                        intent.putExtra("supper_city_name", if (supper.has("city_name") && supper["city_name"].isJsonPrimitive) {
                            supper["city_name"].asString
                        } else {
                            ""
                        })
                        intent.putExtra("supper_city_code", if (supper.has("city_code") && supper["city_code"].isJsonPrimitive) {
                            supper["city_code"].asString
                        } else {
                            ""
                        })
                        intent.putExtra("supper_city_btg", if (supper.has("has_btg") && supper["has_btg"].isJsonPrimitive) {
                            supper["has_btg"].asBoolean
                        } else {
                            false
                        })
                        intent.putExtra("supper_city_lat", if (supper.has("lat") && supper["lat"].isJsonPrimitive) {
                            supper["lat"].asString.toDouble()
                        } else {
                            0.0
                        })
                        intent.putExtra("supper_city_lng", if (supper.has("lng") && supper["lng"].isJsonPrimitive) {
                            supper["lng"].asString.toDouble()
                        } else {
                            0.0
                        })
                        val regionName = if (supper.has("region_name") && supper["region_name"].isJsonPrimitive) {
                            supper["region_name"].asString
                        } else {
                            ""
                        }
                        val regionCode = if (supper.has("region_code") && supper["region_code"].isJsonPrimitive) {
                            supper["region_code"].asString
                        } else {
                            ""
                        }
                        // A region search is added only when both region_name and region_code are
                        // non-empty. Otherwise the result carries just the city extras.
                        if (regionName.isNotEmpty()) {
                            if (regionCode.isNotEmpty()) {
                                intent.putExtra("search_type", 4194561)
                                intent.putExtra("search_key", regionName)
                                intent.putExtra("region_code", regionCode)
                            }
                        }
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                })
                dialog.cancel(View.OnClickListener { dialog.dismiss() })
                dialog.show()
            } else {
                // Same city: only a region search can be returned, and with no caller waiting for
                // a result nothing happens.
                if (callingActivity != null) {
                    val intent = Intent()
                    val regionName = if (supper.has("region_name") && supper["region_name"].isJsonPrimitive) {
                        supper["region_name"].asString
                    } else {
                        ""
                    }
                    val regionCode = if (supper.has("region_code") && supper["region_code"].isJsonPrimitive) {
                        supper["region_code"].asString
                    } else {
                        ""
                    }
                    if (regionName.isNotEmpty()) {
                        if (regionCode.isNotEmpty()) {
                            intent.putExtra("search_type", 4194561)
                            intent.putExtra("search_key", regionName)
                            intent.putExtra("region_code", regionCode)
                        }
                    }
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }

        }

        // The third lambda is the hotel load-more request. It advances hotelPage, reissues the
        // hotel query for the current keyword, and then marks later searches as load-more.
        mResultAdapter = HotelResultAdapter(this, onHotelClick, onPoiClick, { text ->
            if (text.isNotEmpty()) {
                hotelPage++
                searchHotels(keyword)
                isLoadMore = true
            }
        }, onCitySelected)
        showStatus(STATUS_DONE)

        mLayoutManager = LinearLayoutManager(this)
        result_list.layoutManager = mLayoutManager
        // Only pulling up is enabled. searchPois turns it off when a POI page holds fewer than 10
        // items.
        result_list.setPullRefreshEnable(false)
        result_list.setPullLoadMoreEnable(true)
        result_list.setPullRefreshListener(object : XRecyclerView.b {
            override fun a() {

            }

            // loads the next page of POI results
            override fun b() {
                if (keyword.isNotEmpty()) {
                    poiPage++
                    isLoadMore = true
                    searchPois(keyword)
                }
            }
        })
        mResultAdapter.setLocation(lat, lng, sameCity, city)
        mSearchFiltersAdapter = SearchFiltersAdapter(this)
        search_list.layoutManager = LinearLayoutManager(this)
        search_list.visibility = View.VISIBLE
        search_list.setPullRefreshEnable(false)
        // The filter list is fixed, so both pull gestures are off.
        search_list.setPullLoadMoreEnable(false)

        search_list.adapter = mSearchFiltersAdapter
        // Clearing the text triggers the watcher's empty branch, which resets paging and shows the
        // filter list again.
        search_icon.setOnClickListener {
            search_filter_input.setText("")
        }
        // This prefill runs before the TextWatcher is attached further down, so it shows the text
        // without starting a search.
        val key = intent.getStringExtra("key")
        if (key != null) {
            search_filter_input.setText(key)
            search_filter_input.setSelection(key.length)
        }
        // Converts 21dp to pixels for both sides; at a density of 3.0 that gives 63px.
        // setCompoundDrawables needs these bounds set beforehand.
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val drawable = ResourcesCompat.getDrawable(resources, R.drawable.search_icon, theme)
        drawable?.setBounds(0, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 21f, dm).toInt()
                , TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 21f, dm).toInt())
        search_filter_input.setCompoundDrawables(drawable, null, null, null)
        // Returning false leaves every touch to the field's default handling.
        search_filter_input.setOnTouchListener { _, _ -> false }
        search_filter_input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Works on the trimmed, filtered text of the field rather than on s.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val input = search_filter_input.getText().toString().trim()
                // stringFilter drops everything except letters, digits and CJK ideographs. When
                // that changes the text, it is written back, which calls this method again with
                // the clean text, so this pass returns early.
                val inputString: String = stringFilter(input)
                if (input != inputString) {
                    search_filter_input.setText(inputString)
                    search_filter_input.setSelection(inputString.length)
                    return
                }
                if (inputString.trim().isNotEmpty()) {
                    // A search starts only when the filtered input differs from the stored
                    // keyword. The first page and the local phase then start again for the
                    // new text.
                    if (keyword != inputString) {
                        hotels.clear()
                        pois.clear()
                        hotelPage = 0
                        poiPage = 0
                        local = 1
                    } else return
                    keyword = inputString
                    no_result.visibility = View.GONE
                    result_list.visibility = View.GONE
                    search_list.visibility = View.GONE
                    search_icon.visibility = View.VISIBLE
                    // Both queries go out at once. Each reply appends to its own list and calls
                    // showSearchResults separately.
                    searchHotels(keyword)
                    searchPois(keyword)
                } else {
                    // Empty input clears the keyword so that late replies are dropped by
                    // showSearchResults. It also resets paging and lists and shows the area
                    // filters again.
                    keyword = ""
                    search_icon.visibility = View.GONE
                    showStatus(STATUS_DONE)
                    search_list.visibility = View.VISIBLE
                    result_list.visibility = View.GONE
                    mSearchFiltersAdapter.setAreas(regions, subways, landmarks)
                    local = 1
                    hotelPage = 0
                    poiPage = 0
                    mResultAdapter.clear()
                    hotels.clear()
                    pois.clear()
                    supperRegion = JsonArray()
                }
            }

            override fun afterTextChanged(s: Editable) {

            }
        })
        // Regions and landmarks build a search result with type 4194561 or 4194562. Subways hand
        // off to the metro screen and finish through onActivityResult.
        val onHotelFilterClick: (areaItem: AreaInfo.AreaItem, type: String) -> Unit = onHotelFilterClick@{ area, type ->
            val result = Intent()
            when (type) {
                "regions" -> {
                    Analytics.eventLogger.track("main_search_choice_result", mapOf("tab_name" to "行政区"))
                    result.putExtra("search_key", area.name)
                    result.putExtra("search_type", 4194561)
                }
                "subways" -> {
                    GrowingIO.getInstance().track("search_metro_line", org.json.JSONObject().put("city", city?.name).put("line", area.name))
                    val intent = Intent(this, MetroActivity::class.java)
                    intent.putExtra("line", area.name)
                    intent.putExtra("city_code", city?.code)
                    startActivityForResult(intent, 811)
                    // Returns before the shared result handling below, so nothing is returned or
                    // started here.
                    return@onHotelFilterClick
                }
                "landmarks" -> {
                    result.putExtra("search_key", area.name)
                    result.putExtra("search_type", 4194562)
                    Analytics.eventLogger.track("main_search_choice_result", mapOf("tab_name" to "商圈"))
                }

            }
            // A type other than the three listed reaches this point with only this extra set.
            result.putExtra("is_poi_search", false)
            // If the screen was started for a result, the pick is handed back. Otherwise the same
            // extras are reused to open the hotel list.
            if (callingActivity != null) {
                setResult(Activity.RESULT_OK, result)
                finish()
            } else {
                result.setClass(this, HotelListActivity::class.java)
                startActivity(result)
            }
        }
        // The more button opens the full list for a type. Both screens share request code 811, so
        // onActivityResult handles their picks alike.
        val onAreaClick: (type: String) -> Unit = {
            if (it != "subways") {
                val area = Intent(this, AreaActivity::class.java)
                area.putExtra("type", it)
                val bundle = Bundle()
                // The whole area reply is passed, and it is null if it has not loaded yet.
                bundle.putSerializable("area", areaData)
                area.putExtras(bundle)
                startActivityForResult(area, 811)
            } else {
                val intent = Intent(this, MetroActivity::class.java)
                intent.putExtra("city_code", city?.code)
                startActivityForResult(intent, 811)
            }


        }

        // A history entry is only a name, so it is matched against saved hotels and POIs. Every
        // hotel with that name opens its room, and every POI with that name runs the POI flow.
        val onHotelClickInput: (input: String) -> Unit = { input ->
            val hotelsInput: Array<Hotel2> = CityRepository.instance.hotelHistory(this@SearchFilterActivity)
            val poisInput: Array<Poi> = CityRepository.instance.poiHistory(this@SearchFilterActivity)
            for (hotel2 in hotelsInput) {
                if (hotel2.name == input) {
                    openHotelRoom(hotel2, lat, lng, sameCity)
                }
            }
            for (poi2 in poisInput) {
                if (poi2.name == input) {
                    // Any mismatch between the POI's city_code and the current city's code,
                    // including one side being null, goes through the switch dialog.
                    if (poi2.city_code != city?.code) {
                        val repository = CityRepository.instance
                        val cityName = repository.findCityByCode(this@SearchFilterActivity, poi2.city_code ?: "")
                        // The tip falls back to the POI name when no city matches the code.
                        val dialog = SwitchCityDialog(this@SearchFilterActivity).setTip((cityName?.name
                                ?: poi2.name)).confirm(View.OnClickListener {
                            // Only a caller waiting for a result gets the POI search; otherwise
                            // confirming starts nothing.
                            if (callingActivity != null) {
                                val intentResult = Intent()
                                intentResult.putExtra("search_type", 4194560)
                                intentResult.putExtra("search_key", poi2.name)
                                intentResult.putExtra("is_poi_search", true)
                                intentResult.putExtra("search_lat", poi2.lat)
                                intentResult.putExtra("search_lng", poi2.lng)
                                intentResult.putExtra("city_code", poi2.city_code)
                                setResult(Activity.RESULT_OK, intentResult)
                                finish()
                            }
                        })
                        dialog.cancel(View.OnClickListener {
                            dialog.dismiss()

                        })
                        dialog.show()
                    } else {
                        if (callingActivity != null) {
                            val intentResult = Intent()
                            Utils.debugLog("search_lat===" + poi2.lat + "search_lng===" + poi2.lng)
                            intentResult.putExtra("search_type", 4194560)
                            intentResult.putExtra("search_key", poi2.name)
                            intentResult.putExtra("is_poi_search", true)
                            intentResult.putExtra("search_lat", poi2.lat)
                            intentResult.putExtra("search_lng", poi2.lng)
                            setResult(Activity.RESULT_OK, intentResult)
                            finish()
                        }
                    }
                }
            }
        }
        // Wipes stored history, then rebuilds the filter list from the held area lists so the
        // history rows disappear.
        val callbackClear: () -> Unit = {
            CityRepository.instance.clearHistory(this@SearchFilterActivity)
            mSearchFiltersAdapter.setAreas(regions, subways, landmarks)
            mSearchFiltersAdapter.notifyDataSetChanged()
        }

        mSearchFiltersAdapter.setOnAreaClick(onHotelFilterClick).setOnClearHistory(callbackClear).setOnHistoryClick(onHotelClickInput).setOnMoreClick(onAreaClick)
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Records the hotel for analytics, formats the distance from the given origin, and opens the
     * room screen with a sale_type chosen by hotelType.
     */
    private fun openHotelRoom(hotel: Hotel2, lat: Double, lng: Double, sameCity: Boolean, position: Int = -1) {
        hotelName = hotel.name
        hotelBrand = hotel.brand
        hotelBrandCategory = hotel.brand_category
        listPosition = position
        setupToolbar()
        val lat2 = hotel.lat
        val lng2 = hotel.lng
        // An origin of -1.0 in either coordinate yields -1 and therefore an empty distance string.
        var dis: Float = if (lat != -1.0 && lng != -1.0) {
            Utils.distance(lat, lng, lat2, lng2)
        } else {
            -1.0f
        }
        val hotelDistance: String
        // Under 1, the value is multiplied by 1000 for the metre formats, so 0.35 gives "350".
        // Between 1 and 50 it gets two decimals, so 3.456 gives "3.46". Exactly 1, 50 or more, and
        // 0 or less all give an empty string. The tag formats are used when the origin is not in
        // the current city.
        hotelDistance = if (dis > 0 && dis < 1) {
            if (sameCity) {
                getString(R.string.hotel_distant_m_format, ((dis * 1000).toInt()).toString())
            } else {
                getString(R.string.hotel_distant_tag_m_format, ((dis * 1000).toInt()).toString())
            }
        } else if (dis < 50 && dis > 1) {
            if (sameCity) {
                getString(R.string.hotel_distant_km_format, java.lang.String.format("%.2f", dis))
            } else {
                getString(R.string.hotel_distant_tag_km_format, java.lang.String.format("%.2f", dis))
            }
        } else {
            ""
        }
        // 8192 adds sale_type 1 and 12288 adds sale_type 3; any other hotelType opens nothing.
        when (hotelType) {
            0 -> {
                val intent = Intent(this@SearchFilterActivity, HotelRoomActivity::class.java)
                intent.putExtra("hotel_code", hotel.hotel_code)
                intent.putExtra("hotel_name", hotel.name)
                intent.putExtra("hotel_dis", hotelDistance)
                startActivity(intent)
            }
            8192 -> {
                val intent = Intent(this@SearchFilterActivity, HotelRoomActivity::class.java)
                intent.putExtra("hotel_code", hotel.hotel_code)
                intent.putExtra("hotel_name", hotel.name)
                intent.putExtra("sale_type", 1)
                intent.putExtra("hotel_dis", hotelDistance)
                startActivity(intent)
            }
            12288 -> {
                val intent = Intent(this@SearchFilterActivity, HotelRoomActivity::class.java)
                intent.putExtra("hotel_code", hotel.hotel_code)
                intent.putExtra("hotel_name", hotel.name)
                intent.putExtra("sale_type", 3)
                intent.putExtra("hotel_dis", hotelDistance)
                startActivity(intent)
            }
        }
    }

    /**
     * Keeps only ASCII letters, digits and CJK ideographs from U+4E00 to U+9FA5, then trims. For
     * example, "Hi, 北京 2!" becomes "Hi北京2".
     */
    fun stringFilter(str: String): String {
        val regEx = "[^a-zA-Z0-9\u4E00-\u9FA5]"
        val p = Pattern.compile(regEx)
        val m = p.matcher(str)
        return m.replaceAll("").trim()
    }


    /**
     * Redraws the result list from the shared hotel, POI and region data. It keeps the scroll
     * position so appended pages do not make the list jump.
     */
    private fun showSearchResults(keyword: String?) {

        // A null or empty keyword, such as a reply whose URL has no keywords parameter, draws
        // nothing.
        if (!keyword.isNullOrEmpty()) {
            // Only a reply for the current keyword is drawn. A late reply for earlier text is
            // dropped here.
            if (keyword == this.keyword) {
                showStatus(STATUS_DONE)
                // Remembers the first visible row and its pixel offset, which are restored after
                // the data change.
                val position = mLayoutManager.findFirstVisibleItemPosition()
                val view = mLayoutManager.findViewByPosition(position)
                var top = 0
                if (view != null) {
                    top = view.top
                }
                result_list.visibility = View.VISIBLE
                // The adapter is attached on the first draw only.
                if (result_list.adapter !is HotelResultAdapter) {
                    result_list.adapter = mResultAdapter
                }
                mResultAdapter.setSupperRegion(supperRegion)
                // toTypedArray hands the adapter copies of the gathered lists. The second argument
                // is true only while still in the local phase.
                mResultAdapter.setHotels(hotels.toTypedArray(), local == 1, hasHotelMore)
                mResultAdapter.setPois(pois.toTypedArray())
                mResultAdapter.notifyDataSetChanged()
                mLayoutManager.scrollToPositionWithOffset(position, top)
                // The first hotel becomes the analytics subject at position 0 before the
                // searchView event is sent.
                if (hotels.isNotEmpty()) {
                    hotels[0].let {
                        hotelName = it.name
                        hotelBrand = it.brand
                        hotelBrandCategory = it.brand_category
                        listPosition = 0
                    }
                }
                loadFestivalProgress()
            }

        }
    }


    /**
     * Requests one page of POIs for a keyword in the current city. Replies for a keyword that is
     * no longer current are not added.
     */
    private fun searchPois(keyword: String) {
        if (!isLoadMore) {
            showStatus(STATUS_PROGRESS)
        }
        hotelApi.getPoiSearch(keyword, city!!.name, poiPage).enqueue(object : Callback<ApiResponse<Array<Poi>>> {
            override fun onResponse(call: Call<ApiResponse<Array<Poi>>>?, response: Response<ApiResponse<Array<Poi>>>?) {
                result_list?.d()
                if (response != null && response.isSuccessful && response.body()?.result_code == 0) {
                    // takeIf drops data for a keyword that has since changed, so stale pages never
                    // mix into pois.
                    response.body()?.data?.takeIf { keyword == this@SearchFilterActivity.keyword }?.let {
                        isPoiLoaded = true
                        pois.addAll(it)
                        // A full page of 10 or more keeps pull-up enabled. A page of, say, 7 items
                        // switches it off as the last page.
                        if (it.size >= 10) {
                            result_list?.setPullLoadMoreEnable(true)
                        } else {
                            result_list?.setPullLoadMoreEnable(false)
                        }

                    }
                }
                // The keyword is read back from the request URL rather than from the captured
                // parameter, and showSearchResults compares it with the current keyword.
                val k = call?.request()?.url()?.queryParameter("keywords")
                showSearchResults(k)
            }

            override fun onFailure(call: Call<ApiResponse<Array<Poi>>>?, t: Throwable?) {
                result_list?.d()
                val k = call?.request()?.url()?.queryParameter("keywords")
                showSearchResults(k)
                // A failed page disables further pull-up for POIs.
                result_list?.setPullLoadMoreEnable(false)
            }
        })
    }

    /**
     * Requests a hotel page with the current phase and account data, then updates paging. The
     * local phase is tried first, and the search falls back to the non-local phase.
     */
    private fun searchHotels(keyword: String) {
        if (!isLoadMore) {
            showStatus(STATUS_PROGRESS)
        }
        mResultAdapter.setKeyword(keyword)
        val params = HashMap<String, String>()
        params["keywords"] = keyword
        params["city_name"] = city!!.name
        params["page"] = hotelPage.toString()
        params["local"] = local.toString()
        // account_level and tags are sent only for a signed-in user, and tags go out empty when
        // absent.
        if (dataManager.userInfo() != null) {
            params["account_level"] = dataManager.userInfo()?.account_level.toString()
        }
        if (dataManager.userInfo() != null) {
            params["tags"] = dataManager.userInfo()?.tags ?: ""
        }
        hotelApi.getHotelSearch(params).enqueue(object : Callback<ApiResponse<Array<Hotel2>>> {
            override fun onResponse(call: Call<ApiResponse<Array<Hotel2>>>?, response: Response<ApiResponse<Array<Hotel2>>>?) {
                result_list?.d()
                if (response != null && response.isSuccessful && response.body()?.result_code == 0) {
                    response.body()?.data?.takeIf { keyword == this@SearchFilterActivity.keyword }?.let {
                        isHotelLoaded = true
                        hotels.addAll(it)
                        // In the local phase, no hotels at all means restarting at once at page 0
                        // of the non-local phase.
                        if (local == 1) {
                            if (hotels.isEmpty()) {
                                isHotelLoaded = false
                                local = 0
                                hotelPage = 0
                                hasHotelMore = true
                                isLoadMore = true
                                // This recursive call sends the new request before this reply's
                                // showSearchResults runs, and that redraw shows an empty list
                                // until the new reply arrives.
                                searchHotels(keyword)
                            } else {
                                // A short local page of fewer than 4 ends the local phase.
                                // hotelPage -1 makes the next load-more, which increments first,
                                // ask for page 0 of the non-local phase. For example, 2 local
                                // hotels give local 0 and page -1, and the next request then uses
                                // page 0.
                                if (it.size < 4) {
                                    hasHotelMore = true
                                    local = 0
                                    hotelPage = -1
                                } else {
                                    hasHotelMore = true
                                }
                            }
                        } else {
                            // In the non-local phase, a page of fewer than 4 marks the end. A full
                            // page leaves hasHotelMore as it was.
                            if (it.size < 4) {
                                hasHotelMore = false
                            }
                        }
                    }
                }
                val k = call?.request()?.url()?.queryParameter("keywords")
                showSearchResults(k)
            }

            override fun onFailure(call: Call<ApiResponse<Array<Hotel2>>>?, t: Throwable?) {
                result_list?.d()
                val k = call?.request()?.url()?.queryParameter("keywords")
                showSearchResults(k)
            }
        })

    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
        super.onResume()
        loadData()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    /**
     * Fetches areas for the current city code, or "0" when there is no city, until one fetch has
     * succeeded.
     */
    override fun loadData() {
        if (!areaLoaded) {
            showStatus(STATUS_PROGRESS)
            initApi.getArea(city?.code ?: "0").enqueue(areaCallback)
        }

    }

    /**
     * Hides the soft keyboard from whichever view has focus when the screen goes to the
     * background.
     */
    override fun onPause() {
        super.onPause()
        val inputManager = this.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        if (inputManager.isActive && this.currentFocus != null) {
            inputManager.hideSoftInputFromWindow(this.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * With an empty input, the caller gets the original search type back, with the distance key
     * only for type 4194564. With text entered no result is set, so the platform reports
     * RESULT_CANCELED.
     */
    override fun onBackPressed() {
        if (search_filter_input.text.toString() == "") {
            val intent = Intent()
            if (searchType == 4194564) {
                intent.putExtra("search_key", searchKey)
            } else {
                intent.putExtra("search_key", "")
            }
            intent.putExtra("search_type", searchType)
            intent.putExtra("is_poi_search", false)
            setResult(Activity.RESULT_OK, intent)
        }
        finish()
    }

    /**
     * Request code 811 covers both the area and metro screens. Their pick is copied over with lat
     * and lng renamed to search_lat and search_lng, and a missing search_type defaults to 4194561.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            811 -> if (resultCode == Activity.RESULT_OK && data != null) {
                val result = Intent()
                result.putExtra("search_key", data.getStringExtra("search_key"))
                result.putExtra("search_type", data.getIntExtra("search_type", 4194561))
                result.putExtra("search_lat", data.getDoubleExtra("lat", 0.0))
                result.putExtra("search_lng", data.getDoubleExtra("lng", 0.0))
                result.putExtra("is_poi_search", data.getBooleanExtra("is_poi_search", false))
                // Forwards the pick to the caller or, when none is waiting, opens the hotel list
                // with these extras.
                if (callingActivity != null) {
                    setResult(Activity.RESULT_OK, result)
                    finish()
                } else {
                    result.setClass(this, HotelListActivity::class.java)
                    startActivity(result)
                }

            }
        }
    }

    /**
     * Sends the searchView variables: the keyword plus the hotel fields last set by
     * showSearchResults or openHotelRoom.
     */
    private fun loadFestivalProgress() {
        Analytics.eventLogger.trackVariables("searchView",
                mapOf(
                        "sousuoci_var" to keyword,
                        "jdname_var" to hotelName,
                        "jdtype_var" to hotelBrandCategory,
                        "jdpinpai_var" to hotelBrand,
                        "liebiaowz_var" to listPosition.toString()
                )
        )
    }


    /**
     * Sends the searchClck variables. openHotelRoom calls it right after storing the tapped hotel
     * and its position.
     */
    private fun setupToolbar() {
        Analytics.eventLogger.trackVariables("searchClck",
                mapOf(
                        "sousuoci_var" to keyword,
                        "jdname_var" to hotelName,
                        "jdtype_var" to hotelBrandCategory,
                        "jdpinpai_var" to hotelBrand,
                        "liebiaowz_var" to listPosition.toString()
                )
        )
    }

    /**
     * Passes each key press to the tracing hook before normal handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this::class.java.name)
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Wraps the platform restart between begin and end tracing hooks.
     */
    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    /**
     * Reports the start to the state monitor before the platform call and ends the trace after it.
     */
    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    /**
     * Reports the stop to the state monitor before the platform call.
     */
    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name)
        super.onStop()
    }


}
