/*
 * Shows the hotels that accept one coupon type. It fetches the cities valid for the coupon,
 * chooses the device's location city if it is in that list or else the first city, then fetches
 * that city's brand configuration and loads hotels page by page. Control runs loadCities →
 * citiesCallback → setupToolbar (which calls loadHotels) and getConfigs → brandsCallback →
 * loadFestivalProgress. hotelType chooses one of two request shapes and callbacks, and both end in
 * refreshData. The sort window, the brand window, the date dialog and the city picker each reset
 * page, isRec and needTop before reloading, and a failed later page moves page back by one.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.an.xrecyclerview.view.XRecyclerView
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.tencent.bugly.crashreport.CrashReport
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.HotelItemAdapter
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.db.CityHelper2
import com.lorrelix.homeinn.dialog.DateChoiceDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.City3
import com.lorrelix.homeinn.model.CouponCity
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.model.HotelHistoryConverter
import com.lorrelix.homeinn.model.HotelListData
import com.lorrelix.homeinn.util.CityRepository
import com.lorrelix.homeinn.util.DateManager
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.window.BrandWindow
import com.lorrelix.homeinn.window.SortWindow

import java.util.Calendar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CouponHotelListActivity : BaseActivity() {
    /**
     * City whose code goes into every cities-dependent request; set by citiesCallback or by the
     * city picker result, and it must be non-null before loadFestivalProgress runs.
     */
    private var selectedCity: CouponCity? = null
    /**
     * True only when locCity and selectedCity are both non-null and share a code;
     * loadFestivalProgress uses it to show or hide the sort window.
     */
    private var sameAsLocCity = false
    /**
     * Built in onCreate from the stored location; code, name and pinyin stay unset when the
     * location name cannot be resolved.
     */
    private var locCity: CouponCity? = null
    /**
     * Passed to the city picker as is_show_loc; citiesCallback sets it true only when the location
     * city's code is among the coupon cities.
     */
    private var showLocCity = false

    /**
     * Taken from the intent. 0 calls the coupon-list endpoint and enables the date dialog; any
     * other value calls the hour-list endpoint, and 8192 also switches to hour dates and the "6"
     * type parameter.
     */
    private var hotelType = 0

    private lateinit var sortWindow: SortWindow
    private lateinit var brandWindow: BrandWindow

    /**
     * Null means nothing is loaded or the request failed, which makes setupToolbar reload and
     * refreshData show the network status; an empty array means the server answered with no
     * hotels.
     */
    private var hotels: Array<Hotel>? = null
    private var cities: Array<CouponCity>? = null

    private lateinit var toast: HomeInnToastDialog
    private lateinit var dateChoiceDialog: DateChoiceDialog
    private lateinit var hotelItemAdapter: HotelItemAdapter
    private lateinit var hotelApi: HotelAPIService
    private lateinit var inflater: LayoutInflater
    private lateinit var cityHelper: CityHelper2
    private lateinit var dataManager: DataManager

    private val metrics = DisplayMetrics()
    private val gson = Gson()

    /**
     * 类型号
     */
    private var typeNumber: String? = null

    /**
     * 当前页
     */
    private var page = 0

    /**
     * 排序方式
     */
    private var sort = "rec"

    private var savedSort = "rec"

    /**
     * 品牌
     */
    private var brand = "all"

    /**
     * 关键字
     */
    private var keyword = ""

    /**
     * 品牌
     */
    private var brands = HashMap<String, JsonObject>()

    /**
     * Set by every filter change so that refreshData scrolls back to the first item once, then
     * clears it.
     */
    private var needTop = false
    /**
     * 是否显示推荐列表
     */
    private var isRec = 0

    /**
     * Kept as the inverse of setLoading's argument; the date, brand, sort and city click handlers
     * do nothing while it is false, so no second dialog can start a request during a load.
     */
    private var loaded = true

    /**
     * Only indices 1 and 2 are read, as the start and end day of the stay.
     */
    private var dates: Array<Calendar>? = null

    /**
     * Fallback coordinates sent when dataManager has no location; nothing in this class assigns
     * them, so the fallback is 0.0.
     */
    private var lat = 0.0
    private var lng = 0.0

    /**
     * Brand list from the config response; it becomes an empty array when the "brands" key is
     * missing or the result code is not 0.
     */
    private var configCityBrands = JsonArray()

    /**
     * Each successful cities response appends to this list without clearing it; it is only used to
     * test whether locCity's code is a coupon city.
     */
    private var citiesCodes = ArrayList<String>()

    /**
     * Handles hour-list pages. On the first page a failure sets hotels to null so the network
     * status appears; on a later page the loaded list is kept, a toast is shown and page is moved
     * back, so after page 2 fails page is 1 and the next load-more asks for page 2 again.
     */
    private val hourListCallback = object : Callback<ApiResponse<Array<Hotel>>> {
        override fun onFailure(call: Call<ApiResponse<Array<Hotel>>>, t: Throwable) {
            if (page == 0) {
                hotels = null
            } else {
                toast.show(R.string.label_api_no_response)
                page--
            }
            refreshData(hotels)
        }

        override fun onResponse(
            call: Call<ApiResponse<Array<Hotel>>>,
            response: Response<ApiResponse<Array<Hotel>>>
        ) {
            // Carries the server's result message into refreshData so the empty or error status
            // can show it.
            var label = ""
            var result: ApiResponse<Array<Hotel>>? = null
            if (response.isSuccessful) {
                result = response.body()
                if (result?.result_code == 0) {
                    if (result.data != null) {
                        // Load-more is enabled only when this page holds more than 8 hotels: 9
                        // enables it, 8 or fewer leaves the earlier setting.
                        val hotels: Array<Hotel>? =
                            if (result.data?.isNullOrEmpty() == false) {
                                findViewById<XRecyclerView>(R.id.hotel_item_list).setPullLoadMoreEnable(result.data!!.size > 8)
                                result.data
                            } else {
                                null
                            }
                        // Page 0 replaces the list; later pages are appended to it.
                        if (page <= 0) {
                            this@CouponHotelListActivity.hotels = hotels
                        } else {
                            appendHotels(hotels)
                        }
                    } else {
                        // A success code without data is handled like an error for later pages; on
                        // the first page it becomes an empty list, which shows the "no hotel"
                        // status.
                        if (page > 0) {
                            page--
                            toast.show(result.result)
                        } else {
                            this@CouponHotelListActivity.hotels = emptyArray()
                        }
                    }
                } else {
                    if (page > 0) {
                        page--
                        toast.show(result?.result)
                    } else {
                        this@CouponHotelListActivity.hotels = emptyArray()
                    }
                }
                result?.result?.let { label = it }
            } else {
                // An unsuccessful HTTP status is handled the same way as onFailure.
                if (page <= 0) {
                    hotels = null
                } else {
                    toast.show(R.string.label_api_no_response)
                    page--

                }
            }

            // A missing body falls back to status 0.
            refreshData(hotels, sort, label, result?.result_code ?: 0)
        }

    }

    /**
     * Same page bookkeeping as hourListCallback, but the response holds two lists: hotels, and
     * rec_hotels as a fallback.
     */
    private val couponListCallback = object : Callback<ApiResponse<HotelListData>> {
        override fun onFailure(call: Call<ApiResponse<HotelListData>>, t: Throwable) {
            if (page == 0) {
                hotels = null
            } else {
                toast.show(R.string.label_api_no_response)
                page--
            }
            refreshData(hotels)
        }

        override fun onResponse(
            call: Call<ApiResponse<HotelListData>>,
            response: Response<ApiResponse<HotelListData>>
        ) {
            var label = ""
            var result: ApiResponse<HotelListData>? = null
            if (response.isSuccessful) {
                result = response.body()
                if (result?.result_code == 0) {
                    if (result.data != null) {
                        val hotels: Array<Hotel>? =
                            if (result.data?.hotels.isNullOrEmpty().not()) {
                                findViewById<XRecyclerView>(R.id.hotel_item_list).setPullLoadMoreEnable(
                                    result.data!!.hotels!!.size > 8
                                )
                                result.data?.hotels!!
                            } else {
                                if (result.data?.rec_hotels.isNullOrEmpty().not()) {
                                    findViewById<XRecyclerView>(R.id.hotel_item_list).setPullLoadMoreEnable(
                                        result.data!!.rec_hotels!!.size > 8
                                    )
                                    result.data!!.rec_hotels
                                } else {
                                    null
                                }
                            }

                        // Page 0 replaces the list; later pages are appended to it.
                        if (page <= 0) {
                            this@CouponHotelListActivity.hotels = hotels
                        } else {
                            appendHotels(hotels)
                        }
                    } else {
                        // Data is missing: a later page rolls back, while the first page shows the
                        // "no hotel" status.
                        if (page > 0) {
                            page--
                            toast.show(result.result)
                        } else {
                            this@CouponHotelListActivity.hotels = emptyArray()
                        }
                    }
                } else {
                    // A non-zero result code follows the same rollback rule as missing data.
                    if (page > 0) {
                        page--
                        toast.show(result?.result)
                    } else {
                        this@CouponHotelListActivity.hotels = emptyArray()
                    }
                }
                result?.result?.let { label = it }
            } else {
                // HTTP error: handled the same way as onFailure.
                if (page <= 0) {
                    hotels = null
                } else {
                    toast.show(R.string.label_api_no_response)
                    page--

                }
            }

            refreshData(hotels, sort, label, result?.result_code ?: 0)
        }

    }

    /**
     * Loads the brand list for selectedCity. A failure is logged, sent to Bugly as a caught
     * exception and shown as a toast, and loadFestivalProgress is not reached in that case.
     */
    private val brandsCallback = object : Callback<ApiResponse<JsonObject>> {
        override fun onFailure(call: Call<ApiResponse<JsonObject>>, t: Throwable) {
            t.printStackTrace()
            CrashReport.postCatchedException(t)
            toast.show(R.string.label_api_no_response)
        }

        override fun onResponse(
            call: Call<ApiResponse<JsonObject>>,
            response: Response<ApiResponse<JsonObject>>
        ) {
            if (response.isSuccessful) {
                val result = response.body()!!
                if (result.result_code == 0) {
                    result.data?.let {
                        // A missing "brands" key leaves an empty brand list rather than the
                        // previous one.
                        configCityBrands = if (it.has("brands")) it.getAsJsonArray("brands") else JsonArray()
                    }
                } else {
                    configCityBrands = JsonArray()
                }

                // Runs for both success and non-zero result codes, so the city label, the picker
                // and sort visibility are bound whenever the HTTP call succeeds.
                loadFestivalProgress()

            } else {
                toast.show(R.string.label_api_no_response)
            }
        }
    }

    /**
     * Loads the cities where the coupon applies; on success it chooses selectedCity, stores the
     * cities and starts the hotel load and the brand config fetch.
     */
    private val citiesCallback = object : Callback<ApiResponse<JsonObject>> {
        override fun onFailure(call: Call<ApiResponse<JsonObject>>, t: Throwable) {
            t.printStackTrace()
            CrashReport.postCatchedException(t)
            setLoading(false)
            showStatus(STATUS_ERROR_NETWORK)
        }

        override fun onResponse(
            call: Call<ApiResponse<JsonObject>>,
            response: Response<ApiResponse<JsonObject>>
        ) {
            setLoading(false)
            if (response.isSuccessful) {
                val result = response.body()!!
                if (result.result_code == 0) {
                    result.data?.let {
                        // Gson parses the "cities" element straight into a CouponCity array.
                        cities = if (it.has("cities")) {
                            gson.fromJson(it.get("cities"), Array<CouponCity>::class.java)
                        } else {
                            null
                        }
                    }

                    // With no cities the no-data status is shown and neither hotels nor brands are
                    // requested.
                    if (cities.isNullOrEmpty()) {
                        showStatus(STATUS_ERROR_NODATA, R.drawable.no_data_icon, "没有找到城市")
                        return
                    }
                    // A city without a code is recorded as an empty string.
                    cities!!.forEach { citiesCodes.add(it.code ?: "") }

                    // Example: location city code matches one entry → selectedCity = locCity and
                    // the picker offers the location; no match, including when locCity has no code
                    // → the first city from the server.
                    selectedCity = if (citiesCodes.any { it == locCity!!.code }) {
                        showLocCity = true
                        locCity
                    } else {
                        showLocCity = false
                        cities!![0]
                    }

                    // 保存cities到本地数据库
                    cityHelper.saveCities(cities!!.toList())

                    // setupToolbar starts loadHotels here because hotels is still null and
                    // setLoading(false) above made loaded true; getConfigs runs at the same time.
                    setupToolbar()

                    getConfigs()
                }
            } else {
                showStatus(STATUS_ERROR_NETWORK)
            }
        }

    }

    /**
     * Builds the helpers, resolves the location city, wires the dialogs, list and filter windows,
     * and starts the first request with loadCities.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon_hotels)
        val ctx = this@CouponHotelListActivity
        dataManager = DataManager(ctx)
        hotelApi = ApiFactory.create(
            HotelAPIService::class.java, dataManager, true
        )
        toast = HomeInnToastDialog(ctx)
        inflater = LayoutInflater.from(ctx)
        cityHelper = CityHelper2(ctx)

        val location = dataManager.location
        var loc: City3? = null
        // The stored location's city name is matched against the local city repository; locCity
        // keeps empty fields if there is no name or no match.
        if (!location?.cityName.isNullOrEmpty()) {
            loc = CityRepository.find(ctx, location!!.cityName)
        }
        // locCity is non-null from here on, which the !! in citiesCallback relies on.
        locCity = CouponCity()
        if (loc != null) {
            locCity!!.code = loc.code
            locCity!!.name = loc.name
            locCity!!.pinyin = loc.pinyin
        }

        // type_number must be present, because loadCities and getConfigs read it with !!.
        typeNumber = intent.getStringExtra("type_number")
        hotelType = intent.getIntExtra("hotel_type", 0)

        dateChoiceDialog = DateChoiceDialog(this@CouponHotelListActivity)
        // Dismissing the date dialog discards the list and paging state; setupToolbar then reads
        // the new dates and reloads because hotels is null.
        dateChoiceDialog.setOnDismissListener {
            page = 0
            isRec = 0
            needTop = true
            dates = null
            hotels = null
            setupToolbar()
        }

        // The date arrow and the date click are both limited to hotelType 0.
        findViewById<ImageView>(R.id.img_date_arrow).visibility = if (hotelType == 0) View.VISIBLE else View.GONE

        findViewById<LinearLayout>(R.id.date_layout).setOnClickListener {
            if (loaded && hotelType == 0) {
                dateChoiceDialog.show()
            }
        }

        findViewById<ImageView>(R.id.back_btn)?.setOnClickListener {
            onBackPressed()
        }

        DateManager.refresh(ctx)

        loadCities()

        windowManager.defaultDisplay.getMetrics(metrics)

        // A tapped hotel is saved to history and opened in HotelRoomActivity; sale_type is 1 only
        // for hotelType 8192.
        hotelItemAdapter = HotelItemAdapter(ctx, metrics) { hotel, distance ->
            CityRepository.saveHotelHistory(ctx, HotelHistoryConverter.toHistory(hotel))
            val intent = Intent(ctx, HotelRoomActivity::class.java)
            intent.putExtra("hotel_code", hotel.hotel_code)
            intent.putExtra("hotel_name", hotel.name)
            intent.putExtra("hotel_dis", distance)
            intent.putExtra("type_number", typeNumber)
            intent.putExtra("sale_type", if (hotelType == 8192) 1 else 0)
            startActivity(intent)
        }

        findViewById<XRecyclerView>(R.id.hotel_item_list).layoutManager =
            LinearLayoutManager(ctx)
        // Pull-refresh stays off; the list callbacks turn load-more on when a page holds more than
        // 8 hotels.
        findViewById<XRecyclerView>(R.id.hotel_item_list).setPullRefreshEnable(false)
        findViewById<XRecyclerView>(R.id.hotel_item_list).setPullLoadMoreEnable(false)
        findViewById<XRecyclerView>(R.id.hotel_item_list).setSwipeEnable(false)
        findViewById<XRecyclerView>(R.id.hotel_item_list).adapter = hotelItemAdapter
        // Only the second listener method does work: it asks for the next page, and the callbacks
        // roll page back if that page fails.
        findViewById<XRecyclerView>(R.id.hotel_item_list).setPullRefreshListener(object :
            XRecyclerView.b {
            override fun a() {

            }

            // 加载下一页
            override fun b() {
                page += 1
                loadHotels()
            }
        })

        // isSameCity returns false whenever either city is still null.
        sameAsLocCity = isSameCity(locCity, selectedCity)
        if (sameAsLocCity) {
            val location = dataManager.location
            hotelItemAdapter.updateLocation(
                true,
                location?.lat ?: -1.0,
                location?.lng ?: -1.0
            )
            // Both branches leave sort as "rec"; the else branch only rewrites it when it was
            // "dis".
            sort = "rec"
        } else {
            if (sort == "dis") {
                sort = "rec"
                savedSort = sort
            }
            val location = dataManager.location
            if (location != null) {
                hotelItemAdapter.updateLocation(true, location.lat, location.lng)
            }
        }

        // A new sort choice updates the label, resets paging and reloads the first page.
        sortWindow = SortWindow(ctx) {
            sort = it
            page = 0
            isRec = 0
            needTop = true
            findViewById<TextView>(R.id.sort_text)?.setText(getSortLabel(sort))
            findViewById<TextView>(R.id.sort_text)?.isSelected = true
            loadHotels()
        }
        sortWindow.setSort(sort)

        // The selected brand keys are joined with commas, e.g. keys "a" and "b" → "a,b"; no
        // selection → "all". HashMap key order is unspecified, so the order of the joined keys is
        // too.
        brandWindow = BrandWindow(ctx, 16384) { brandMap, _, _, _ ->
            brands = brandMap
            brand = if (brands.isNotEmpty()) {
                val sb = StringBuilder()
                val keys = brands.keys
                for (key in keys) {
                    sb.append(key)
                    sb.append(",")
                }
                // Removes the trailing comma added after the last key.
                sb.substring(0, sb.length - 1)
            } else {
                "all"
            }

            updateBrandText()
            page = 0
            isRec = 0
            needTop = true
            loadHotels()
        }

        // Before the brand window opens it receives the current selection, so reopening it shows
        // the active filter.
        findViewById<LinearLayout>(R.id.brand_layout).setOnClickListener {
            if (loaded) {
                brandWindow.setSelected(brands)
                brandWindow.show(
                    findViewById<LinearLayout>(R.id.filter_group),
                    findViewById<FrameLayout>(R.id.main_content)
                )
            }
        }

        // Before the sort window opens it receives the current sort, so it reflects changes made
        // elsewhere, such as the reset to "rec".
        findViewById<LinearLayout>(R.id.sort_layout).setOnClickListener {
            if (loaded) {
                sortWindow.setSort(sort)
                sortWindow.show(findViewById<LinearLayout>(R.id.filter_group), findViewById<FrameLayout>(R.id.main_content))
            }
        }
    }

    /**
     * Runs setupToolbar and getConfigs again; hotels reload only if the list is null and no load
     * is running.
     */
    override fun loadData() {
        super.loadData()
        setupToolbar()
        getConfigs()
    }

    /**
     * Runs after the brand config arrives. It gives the brands to the brand window, binds the city
     * label and the picker, and shows the sort window only when the chosen city is the location
     * city.
     */
    private fun loadFestivalProgress() {

        brandWindow.setBrands(configCityBrands)


        findViewById<TextView>(R.id.city_text).text = selectedCity!!.name
        findViewById<LinearLayout>(R.id.city_layout).setOnClickListener {
            if (loaded) {
                val intent = Intent(this@CouponHotelListActivity, CouponCityActivity::class.java)
                intent.putExtra("is_show_loc", showLocCity)
                val b = Bundle()
                b.putSerializable("loc_city", locCity)
                intent.putExtras(b)
                // Request code 700 is the one onActivityResult checks for.
                startActivityForResult(intent, 700)
            }
        }

        sameAsLocCity = isSameCity(locCity, selectedCity)
        if (sameAsLocCity) {
            sortWindow.setVisible(true)
            val location = dataManager.location
            hotelItemAdapter.updateLocation(
                true,
                location?.lat ?: -1.0,
                location?.lng ?: -1.0
            )
            sort = "rec"
        } else {
            // For another city a "dis" sort is reset to "rec", and the sort window is hidden
            // below.
            if (sort == "dis") {
                sort = "rec"
                savedSort = sort
            }
            val location = dataManager.location
            if (location != null) {
                hotelItemAdapter.updateLocation(true, location.lat, location.lng)
            }
            sortWindow.setVisible(false)
        }

        // Shows the current sort's label in the highlight color.
        findViewById<TextView>(R.id.sort_text)?.setText(getSortLabel(sort))
        findViewById<TextView>(R.id.sort_text)?.setTextColor(
            ResourcesCompat.getColor(
                resources,
                R.color.special_text_color,
                theme
            )
        )
    }

    /**
     * 获取当前城市的品牌配置
     */
    fun getConfigs() {
        // Requests the brand config for selectedCity; the type argument is "6" for hotelType 8192
        // and "2" otherwise.
        val authToken = dataManager.authToken
        hotelApi.getCouponHotelBrands(
            authToken,
            selectedCity?.code ?: "",
            typeNumber!!,
            if (hotelType == 8192) "6" else "2"
        ).enqueue(brandsCallback)
    }

    /**
     * Recomputes dates and the date label, then loads hotels only when none are held and no load
     * is running; calls made while a list exists only refresh the label.
     */
    private fun setupToolbar() {
        dates = if (hotelType == 8192) {
            DateManager.getHourDates()
        } else {
            DateManager.getMainDates()
        }
        findViewById<TextView>(R.id.date_text).text = if (hotelType == 8192) {
            // For 8192 a single day is shown, and the text from the "时租房" suffix to the end is
            // colored orange.
            val dateTitle = Utils.getDateString(dates!![1], "MM月dd日  时租房")
            val span = SpannableStringBuilder(dateTitle)
            span.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.v8_secondary_orange, theme)), dateTitle.indexOf("时租房"), span.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            span
        } else {
            // Otherwise the label is a start-to-end range, built from dates[1] and dates[2].
            Utils.getDateString(dates!![1], "MM月dd日") + '-' + Utils.getDateString(
                dates!![2],
                "MM月dd日"
            )
        }

        // While a load is running the spinner is kept and no second request is sent.
        if (!loaded) {
            setLoading(true)
        } else if (hotels == null) {
            loadHotels()
        }
    }

    /**
     * Sends one page request using the current filters. hotelType 0 calls the coupon list with a
     * date range; every other type calls the hour list, where the start and end date are the same
     * day and is_rec, is_hour and ticket_type are added.
     */
    private fun loadHotels() {
        setLoading(true)
        // Dates are read fresh from DateManager rather than from the dates field.
        val dates = if (hotelType == 8192) {
            DateManager.getHourDates()
        } else {
            DateManager.getMainDates()
        }
        val authToken = dataManager.authToken
        val params = HashMap<String, String>()
        if (hotelType == 0) {
            params["city_code"] = selectedCity?.code ?: ""
            params["auth_token"] = authToken
            // The stored location is preferred; without it the lat and lng fields are sent.
            params["lat"] = (dataManager.location?.lat ?: lat).toString()
            params["lng"] = (dataManager.location?.lng ?: lng).toString()
            params["page"] = page.toString()
            params["brand"] = brand
            params["sort"] = sort
            params["start_date"] = Utils.getDateString(dates[1], "yyyy-MM-dd")
            params["end_date"] = Utils.getDateString(dates[2], "yyyy-MM-dd")
            params["type_number"] = typeNumber!!
            // account_level and tags are sent only when user info is present.
            if (dataManager.userInfo != null) {
                params["account_level"] = (dataManager.userInfo?.account_level ?: "").toString()
            }
            if (dataManager.userInfo != null) {
                params["tags"] = dataManager.userInfo?.tags ?: ""
            }

            hotelApi.getCouponList(params).enqueue(couponListCallback)
        } else {
            params["city_code"] = selectedCity?.code ?: ""
            params["auth_token"] = authToken
            params["lat"] = (dataManager.location?.lat ?: lat).toString()
            params["lng"] = (dataManager.location?.lng ?: lng).toString()
            params["page"] = page.toString()
            params["brand"] = brand
            params["sort"] = sort
            params["start_date"] = Utils.getDateString(dates[1], "yyyy-MM-dd")
            // Start and end are both dates[1], because an hour booking covers one day.
            params["end_date"] = Utils.getDateString(dates[1], "yyyy-MM-dd")
            params["is_rec"] = isRec.toString()
            params["is_hour"] = (1).toString()
            params["ticket_type"] = "6"
            params["type_number"] = typeNumber ?: ""

            hotelApi.getCouponHourHotelList(params).enqueue(hourListCallback)
        }
    }

    /**
     * After DateManager.refresh, the start day is compared as month-and-day text with the current
     * main dates; if they differ, for example after midnight, the dates are reset and the list
     * reloads from page 0.
     */
    override fun onResume() {
        super.onResume()

        DateManager.refresh(this@CouponHotelListActivity)
        // Skipped until setupToolbar has set dates at least once.
        dates?.let {
            if (!Utils.getDateString(it[1], "MM月dd日")
                    .contentEquals(
                        Utils.getDateString(
                            DateManager.getMainDates()[1],
                            "MM月dd日"
                        )
                    )
            ) {
                dates = DateManager.getMainDates()
                findViewById<TextView>(R.id.date_text).text = if (hotelType == 8192) {
                    val dateTitle = Utils.getDateString(dates!![1], "MM月dd日  时租房")
                    val span = SpannableStringBuilder(dateTitle)
                    span.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.v8_secondary_orange, theme)), dateTitle.indexOf("时租房"), span.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    span
                } else {
                    Utils.getDateString(dates!![1], "MM月dd日") + '-' + Utils.getDateString(
                        dates!![2],
                        "MM月dd日"
                    )
                }
                // Clearing hotels and page lets setupToolbar reload the list.
                hotels = null
                page = 0
                setupToolbar()
            }
        }

    }

    /**
     * Handles the city picked in CouponCityActivity. Filters, keyword and paging are reset,
     * setupToolbar reloads the hotels, and getConfigs fetches the new city's brands, whose
     * callback refreshes the city label and sort visibility.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 700 && resultCode == Activity.RESULT_OK && data != null) {
            selectedCity = data.getSerializableExtra("city") as CouponCity
            hotels = null
            page = 0
            isRec = 0
            isSameCity(locCity, selectedCity)
            sort = "rec"
            keyword = ""
            brand = ""
            brands.clear()
            updateBrandText()
            setupToolbar()
            getConfigs()
        }
    }

    /**
     * Starts the chain: the cities response chooses selectedCity before any hotel or brand request
     * is made.
     */
    private fun loadCities() {
        setLoading(true)
        val authToken = dataManager.authToken
        hotelApi.getCouponHotelCities(
            authToken,
            typeNumber!!,
            if (hotelType == 8192) "6" else "2"
        ).enqueue(citiesCallback)
    }

    /**
     * Applies a finished request to the UI. Null hotels shows the network status, or the server
     * message if one came back; an empty array hides the list and shows the message or the default
     * "no hotel" text; otherwise the list is shown. The adapter always gets the data, and the list
     * scrolls to the top once if a filter changed.
     */
    fun refreshData(
        hotels: Array<Hotel>?,
        filter: String = sort,
        error: String = "",
        status: Int = 0
    ) {
        findViewById<XRecyclerView>(R.id.hotel_item_list).d()
        findViewById<XRecyclerView>(R.id.hotel_item_list).c()
        setLoading(false)
        if (hotels == null) {
            if (error.isBlank()) {
                showStatus(STATUS_ERROR_NETWORK)
            } else {
                showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, error, View.GONE)
            }
        } else if (hotels.isEmpty()) {
            var noHotelLabel = error
            if (error.isBlank()) {
                noHotelLabel = getString(R.string.label_no_hotel)
            }
            findViewById<XRecyclerView>(R.id.hotel_item_list).visibility = View.GONE
            showStatus(
                STATUS_ERROR_SERVER,
                R.drawable.no_data_icon,
                noHotelLabel,
                View.GONE
            )
        } else {
            showStatus(STATUS_DONE)
            findViewById<XRecyclerView>(R.id.hotel_item_list).visibility = View.VISIBLE
        }

        // isRec is passed along so the adapter can tell which list it is showing.
        hotelItemAdapter.setData(hotels, filter, isRec)
        if (needTop) {
            findViewById<XRecyclerView>(R.id.hotel_item_list).smoothScrollToPosition(0)
        }
        needTop = false

    }

    /**
     * Also updates loaded. The first page hides the list behind the progress status; later pages
     * keep the list visible so loaded items stay on screen.
     */
    private fun setLoading(isLoading: Boolean) {
        loaded = !isLoading
        if (isLoading) {
            if (page == 0) {
                findViewById<XRecyclerView>(R.id.hotel_item_list).visibility = View.INVISIBLE
                showStatus(STATUS_PROGRESS)
            } else {
                findViewById<XRecyclerView>(R.id.hotel_item_list).visibility = View.VISIBLE
                showStatus(STATUS_DONE)
            }
        } else {
            findViewById<XRecyclerView>(R.id.hotel_item_list).visibility = View.VISIBLE
            showStatus(STATUS_DONE)
        }
    }

    /**
     * Concatenates only when both arrays exist; otherwise the current list is left as it is.
     */
    private fun appendHotels(hotels: Array<Hotel>?) {
        if (this.hotels != null && hotels != null) {
            this.hotels = this.hotels!! + hotels
        }
        Utils.log("add hotel size = " + (hotels?.size
            ?: 0) + " result = " + this.hotels!!.size)
    }

    /**
     * Maps a sort key to its label; unknown keys fall back to the "rec" label.
     */
    private fun getSortLabel(sort: String): Int {
        return when (sort) {
            "dis" -> R.string.label_sort_dis
            "price_down" -> R.string.label_sort_price_dsc
            "price_up" -> R.string.label_sort_price_asc
            "score" -> R.string.label_sort_score
            "vas" -> R.string.label_sort_vas
            else -> R.string.label_sort_rec
        }
    }

    /**
     * When brands are chosen the text is only marked selected; when none are chosen it returns to
     * the default brand label.
     */
    private fun updateBrandText() {
        if (brands.size > 0) {
            findViewById<TextView>(R.id.brand_text)?.isSelected = true
        } else {
            findViewById<TextView>(R.id.brand_text)?.isSelected = false
            findViewById<TextView>(R.id.brand_text)?.text =
                resources.getText(R.string.label_main_brand)
        }
    }

    /**
     * Compares codes only; two cities that both lack a code count as the same.
     */
    private fun isSameCity(locCity: CouponCity?, selectedCity: CouponCity?): Boolean {
        return locCity != null && selectedCity != null && locCity.code == selectedCity.code
    }

    /**
     * Passes every key event to the base class unchanged.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }
}
