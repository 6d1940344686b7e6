package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.ServiceAdapter
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.data.PreferenceManager
import com.lorrelix.homeinn.dialog.DateChoiceDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.WeeHourDialog
import com.lorrelix.homeinn.model.BusService
import com.lorrelix.homeinn.model.City3
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.util.date.DateManager
import com.lorrelix.homeinn.util.location.LocationInfo
import com.lorrelix.homeinn.window.AreaWindow
import com.lorrelix.homeinn.window.FilterWindow
import kotlinx.android.synthetic.main.activity_hotel_list.*
import java.util.Calendar

class HotelListActivity : BaseActivity() {
    private var city: City3? = null
    private var filterCode = 0
    private var pageNo = 0
    private var sortType = "rec"
    private var brandFilter = "all"
    private var isPoiSearch = false
    private lateinit var areaWindow: AreaWindow
    private lateinit var toast: HomeInnToastDialog
    private var filterWindow: FilterWindow? = null
    private var serviceAdapter: ServiceAdapter? = null
    private lateinit var dataManager: DataManager
    private lateinit var preferenceManager: PreferenceManager
    private var dateDialog: DateChoiceDialog? = null
    private var mDate: Array<Calendar>? = null
    private var inflater: LayoutInflater? = null
    private var needReload = false
    private var userApi: UserAPIService? = null
    private var hotelType = 0
    private var keyword = ""
    private var filterKey = ""
    private var hotels: Array<Hotel>? = null
    private var location: LocationInfo? = null
    private var searchType = 0

    private var selBrands: HashMap<String, JsonObject> = HashMap()
    private var selectedFilters: HashMap<String, JsonObject> = HashMap()
    private var cacheByArea: HashMap<String, JsonObject> = HashMap()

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
        // Distance sort is dropped back to "rec" when the city changes, or when leaving a POI
        // search, because distance there was measured from the searched point.
        if (oldCityCode != city?.code || (wasPoiSearch && sortType == "dis")) {
            sortType = "rec"
        }
        updateSearchViews()
        updateSortAndLocation()

        selBrands.clear()
        // Each value must be a JSON object string: Gson throws on malformed JSON, and asJsonObject
        // throws on a non-object.
        val brands = intent.getSerializableExtra("sel_brand") as HashMap<String, String>?
        if (brands != null) {
            for (k in brands.keys) {
                selBrands[k] = JsonParser().parse(brands[k]).asJsonObject
            }
        }
        // Builds a comma-joined list of selected brand codes, e.g. keys "a" and "b" give "a,b"
        // (order follows HashMap iteration); no selection gives "all".
        brandFilter = if (selBrands.size > 0) {
            val b = StringBuilder()
            for (code in selBrands.keys) {
                b.append(code).append(",")
            }
            // Drops the trailing comma; this is only reached when at least one code was appended.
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

        // This local shadows the field of the same name, so the loop writes through
        // this.cacheByArea.
        val cacheByArea = intent.getSerializableExtra("sel_service") as HashMap<String, String>?
        if (cacheByArea != null) {
            for (k in cacheByArea.keys) {
                this.cacheByArea[k] = JsonParser().parse(cacheByArea[k]).asJsonObject
            }
        }
        serviceAdapter?.setSelectedServices(this.cacheByArea)

        // A new city needs its configs loaded first; for the same city only the hotel data is
        // reloaded.
        if (oldCityCode != city?.code) {
            // Distance sort is kept only while the current location lies inside the selected city.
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

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
        super.onResume()
        location = dataManager.getLocation()
        loadFestivalProgress()
        if (hotelType == 0) {
            val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            val today = Utils.getDateString(Calendar.getInstance(), "MM-dd")
            // Shown at most once per month-day, and only from 00:00 to 05:59; the date is saved as
            // soon as the dialog is shown, whether or not the user acts on it.
            if (preferenceManager.getWeeHourDate() != today && currentHour in 0..5) {
                // Choosing the wee-hour list relaunches this screen with hotel_type 12288 and
                // finishes the current one.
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
        // The toast is dismissed on pause so that it does not stay attached to a paused activity.
        toast.dismiss()
    }

    /**
     * DateManager must be initialised before the booking dates are read.
     */
    private fun loadFestivalProgress() {
        DateManager.init(this)
        mDate = DateManager.getBookingDates()
        setupToolbar()
    }

    //顶部
    private fun setupToolbar() {
        when (hotelType) {
            0 -> {
                val builder = StringBuilder()
                // Indexes 1 and 2 are used as check-in and check-out, so getBookingDates must
                // return at least three dates.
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
                    // When a service is missing from the config, hours default to 0..5 and 8..19.
                    val amStart = amService?.start_time?.toInt() ?: 0
                    val amEnd = amService?.end_time?.toInt() ?: 5
                    val hourStart = hourService?.start_time?.toInt() ?: 8
                    val hourEnd = hourService?.end_time?.toInt() ?: 19
                    // Pick the hotel type whose service hours cover the current hour
                    val type = when {
                        hour in amStart..amEnd -> 12288
                        // With the default hours, 3 gives 12288, 6 gives 2162688, 12 gives 8192
                        // and 20 gives 2228224. The first range is inclusive, so hour == amEnd
                        // never gets here while amStart <= amEnd.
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

                    // A null city or a has_btg that is not true both pass status 1.
                    dateDialog?.setSupportStatus(if (city?.has_btg == true) 0 else 1, city?.name
                            ?: "", support)
                    // Switching type from the dialog header resets paging and cached hotels before
                    // configs and data are reloaded.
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

    /**
     * The colour span starts at index 1, so the first character keeps the default colour; an empty
     * string would make start exceed end.
     */
    private fun formatHighlightedText(resId: Int, arg: String): Spanned {
        val text = getString(resId, arg)
        val spannable = SpannableString(text)
        spannable.setSpan(ForegroundColorSpan(
                ResourcesCompat.getColor(resources, R.color.origin_text_color, theme)),
                1, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    private fun updateSearchViews() {
        when (searchType) {
            // The keyword is shown as the description only for POI searches; the delete button
            // depends only on whether a keyword exists.
            4194560 -> {
                search_del_btn.visibility = if (keyword.isEmpty()) View.GONE else View.VISIBLE
                if (isPoiSearch) {
                    type_des_text.text = keyword
                } else {
                    type_des_text.text = ""
                }
            }
            // This search type always hides the delete button and clears the description, whatever
            // the keyword.
            4194564 -> {
                search_del_btn.visibility = View.GONE
                type_des_text.text = ""
            }
            else -> {
                search_del_btn.visibility = if (keyword.isEmpty()) View.GONE else View.VISIBLE
                type_des_text.text = keyword
            }
        }
        // The position label is marked selected while any filter key is set.
        position_text?.isSelected = filterKey.isNotEmpty()
    }

    companion object

}
