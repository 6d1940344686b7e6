/*
 * Builds the dashboard list from two JSON sources plus state pushed in by setters. Every setter
 * stores its value and calls refresh, which rebuilds rows as a list of codes. Each code is a
 * thousands band per row kind, plus an index within the band for repeated kinds (splash, event,
 * hotel); the search card uses the special code 17. getItemViewType and onBindViewHolder decode a
 * code back to its band. array and obj look each key up in the fresh data first, then in the
 * cached config. Click handling comes in through the on…Click setters, which return the adapter
 * for chaining.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.model.Banner
import com.lorrelix.homeinn.model.BusService
import com.lorrelix.homeinn.model.ChatUrl
import com.lorrelix.homeinn.model.City3
import com.lorrelix.homeinn.model.FocusAd
import com.lorrelix.homeinn.model.Splash
import com.lorrelix.homeinn.util.CalendarHelper
import com.lorrelix.homeinn.util.Utils

/**
 * The Home tab's dashboard. Rows, top to bottom: focus banners, the search card (view type 17: city,
 * location, hotel type, dates, keyword, book), login or sign-in, menus, notice, current trip,
 * splashes, events, recommended hotels, feedback. The cached home config (setHomeData) and the
 * fresh home data (bindHomeData/updateData) are merged, fresh keys winning.
 */
class HomeAdapter(private val activity: Activity) : RecyclerView.Adapter<RowHolder>() {

    /** A home menu entry; items with urls open them, "more"/"am_hotel"/"hour_hotel" are screens. */
    class Menu {
        var id: String = ""
        var name: String = ""
        var type: String = ""
        var icon: String = ""
        var android_url: String = ""
        var redirect_type: String = ""
        var hierarchy: Boolean = false
        /**
         * Gson fills these, like the other fields, from one element of the "menus" array.
         */
        var urls: Array<BusService>? = null
    }

    /** The current stay shown on the trip card. */
    class Trip {
        var order_code: String = ""
        var hotel_name: String = ""
        var start_date: String = ""
        var end_date: String = ""
        var tel: String = ""
        var chat_url: ChatUrl? = null
    }

    /**
     * The Gson target for one element of "activities"; its code is what the event callback
     * receives.
     */
    class Event {
        var code: String = ""
        var name: String = ""
        var image: String = ""
    }

    /**
     * One Gson instance, reused on every bind to turn JSON rows into Menu, Trip, Event and
     * FocusAd.
     */
    private val gson = Gson()
    /**
     * Read each time the user row binds, so a login or logout shows after the next refresh.
     */
    private val dataManager = DataManager(activity)
    /**
     * The cached home config, used by array and obj only when homeData lacks the key or holds the
     * wrong kind of value.
     */
    private var config = JsonObject()
    /**
     * The fresh home data, which wins over config for the same key. updateData writes into it in
     * place.
     */
    private var homeData = JsonObject()
    /**
     * Row codes from the last refresh, one per position, in display order.
     */
    private var rows = listOf<Int>()

    private var city: City3? = null
    private var searchKey = ""
    /**
     * While locating is true it wins over located in the search card's button label.
     */
    private var locating = false
    private var located = false
    /**
     * The selected room kind. Only the search card's buttons change it, and selectedType reads it.
     */
    private var hotelType = 0
    /**
     * Null slots are allowed. They get no row but keep their index, so each added code still
     * points at its own array slot.
     */
    private var splashes: Array<out Splash?>? = null
    private var fullScreen = false
    /**
     * Handled the same way as splashes: a null slot is skipped but keeps its index.
     */
    private var hotels: Array<out Banner?>? = null
    private var noticeShown = false
    private var noticeState = 0
    private var noticeName = ""
    private var checkedIn = false
    /**
     * Shown as a second button, labelled with serviceName, only when above 0.
     */
    private var pendingTasks = 0
    private var serviceName = ""
    /**
     * Shown only when it has a positive "score".
     */
    private var expScore: JsonObject? = null

    /**
     * Every callback defaults to a no-op, so until a setter replaces it, that tap does nothing.
     */
    private var loginClick: () -> Unit = {}
    private var hotelClick: (Banner) -> Unit = {}
    private var cityClick: () -> Unit = {}
    private var menuClick: (Menu) -> Unit = {}
    private var focusClick: (FocusAd) -> Unit = {}
    private var locateClick: () -> Unit = {}
    private var telClick: (Trip?) -> Unit = {}
    private var switchTabClick: () -> Unit = {}
    private var feedbackClick: () -> Unit = {}
    private var adviceClick: () -> Unit = {}
    private var travelClick: (String) -> Unit = {}
    private var eventClick: (String) -> Unit = {}
    private var signClick: (FocusAd) -> Unit = {}
    private var dateClick: () -> Unit = {}
    private var bookClick: (Int) -> Unit = {}
    private var checkinClick: () -> Unit = {}
    private var tabClick: (Int) -> Unit = {}
    private var urlClick: (String, String) -> Unit = { _, _ -> }

    /**
     * Each setter returns the adapter so the host can chain them in one expression.
     */
    fun onLoginClick(l: () -> Unit) = apply { loginClick = l }
    fun onHotelClick(l: (Banner) -> Unit) = apply { hotelClick = l }
    fun onCityClick(l: () -> Unit) = apply { cityClick = l }
    fun onMenuClick(l: (Menu) -> Unit) = apply { menuClick = l }
    fun onFocusClick(l: (FocusAd) -> Unit) = apply { focusClick = l }
    fun onLocateClick(l: () -> Unit) = apply { locateClick = l }
    fun onTelClick(l: (Trip?) -> Unit) = apply { telClick = l }
    fun onSwitchTabClick(l: () -> Unit) = apply { switchTabClick = l }
    fun onFeedbackClick(l: () -> Unit) = apply { feedbackClick = l }
    fun onAdviceClick(l: () -> Unit) = apply { adviceClick = l }
    fun onTravelClick(l: (String) -> Unit) = apply { travelClick = l }
    fun onEventClick(l: (String) -> Unit) = apply { eventClick = l }
    fun onSignClick(l: (FocusAd) -> Unit) = apply { signClick = l }
    fun onDateClick(l: () -> Unit) = apply { dateClick = l }
    fun onBookClick(l: (Int) -> Unit) = apply { bookClick = l }
    fun onCheckinClick(l: () -> Unit) = apply { checkinClick = l }
    fun onTabClick(l: (Int) -> Unit) = apply { tabClick = l }
    fun onUrlClick(l: (String, String) -> Unit) = apply { urlClick = l }

    /**
     * Replacing config keeps homeData, so keys missing from the fresh data still come from here.
     */
    fun setHomeData(json: JsonObject?) {
        config = json ?: JsonObject()
        refresh()
    }

    fun bindHomeData(json: JsonObject?) {
        homeData = json ?: JsonObject()
        refresh()
    }

    /** Keys of json replace the same keys of the home data. */
    fun updateData(json: JsonObject) {
        // JsonObject.add replaces an existing key, so a new "trip" overrides the old one while
        // "menus" stays as it was.
        for ((key, value) in json.entrySet()) homeData.add(key, value)
        refresh()
    }

    fun setCurrentCity(city: City3?) {
        this.city = city
        refresh()
    }

    fun setSearchKey(key: String) {
        searchKey = key
        refresh()
    }

    fun setLocationState(locating: Boolean, located: Boolean) {
        this.locating = locating
        this.located = located
        refresh()
    }

    fun setSplashes(splashes: Array<out Splash?>?, fullScreen: Boolean = false) {
        this.splashes = splashes
        this.fullScreen = fullScreen
        refresh()
    }

    fun setHotels(hotels: Array<out Banner?>?) {
        this.hotels = hotels
        refresh()
    }

    fun setCheckInStatus(checked: Boolean, pendingTasks: Int, serviceName: String) {
        checkedIn = checked
        this.pendingTasks = pendingTasks
        this.serviceName = serviceName
        refresh()
    }

    fun setExpScore(data: JsonObject?) {
        expScore = data
        refresh()
    }

    /**
     * showLabel false drops the notice row on refresh, and a state of 0 hides the number.
     */
    fun showNotice(showLabel: Boolean, state: Int, target_name: String) {
        noticeShown = showLabel
        noticeState = state
        noticeName = target_name
        refresh()
    }

    /** 0 for overnight rooms, 0x2000 for hour rooms, 0x3000 for early-morning rooms. */
    fun selectedType(): Int = hotelType

    /** The height of the top booking bar that covers the list, in pixels. */
    fun headerHeight(): Int = (48 * activity.resources.displayMetrics.density).toInt()

    /** Rebuilds the rows from the current state, reading the check-in dates again. */
    fun refresh() {
        val list = mutableListOf<Int>()
        // Optional rows appear only when their source is present: focus and menus need a non-empty
        // array, and the trip needs an object.
        if (array("focus").size() > 0) list.add(TYPE_FOCUS)
        // Search, user and feedback rows are always added, so the list never has fewer than three
        // rows.
        list.add(TYPE_SEARCH)
        list.add(TYPE_USER)
        if (array("menus").size() > 0) list.add(TYPE_MENU)
        if (noticeShown) list.add(TYPE_NOTICE)
        if (obj("trip") != null) list.add(TYPE_TRIP)
        // Example: splashes [a, null, c] add 6000 and 6002, so binding reads slots 0 and 2
        // directly.
        splashes?.forEachIndexed { i, s -> if (s != null) list.add(TYPE_SPLASH + i) }
        // Events have no null check; every index of the array gets a row.
        for (i in 0 until array("activities").size()) list.add(TYPE_EVENT + i)
        hotels?.forEachIndexed { i, h -> if (h != null) list.add(TYPE_HOTEL + i) }
        list.add(TYPE_FEEDBACK)
        rows = list
        // A full notifyDataSetChanged is used because any source change can shift every later row.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    /**
     * Maps a row code to its band, so 7002 becomes 7000 and rows of one kind share a view type. 17
     * is kept as it is because 17/1000*1000 would be 0. A position out of range gives -1.
     */
    override fun getItemViewType(position: Int): Int =
            if (position in rows.indices) (if (rows[position] == TYPE_SEARCH) TYPE_SEARCH else rows[position] / 1000 * 1000) else -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val row = rows[position]
        // 17 decodes to 0 here, matches no band, and so reaches the search card through else.
        when (row / 1000 * 1000) {
            TYPE_FOCUS -> {
                // The row exists only when "focus" is non-empty, so ads[0] is present. Its big
                // photo fills the row, and every ad, including the first, also gets a titled
                // button.
                val ads = gson.fromJson(array("focus"), Array<FocusAd>::class.java)
                holder.bind(null, image = ads[0].new_photo_big).onClick { focusClick(ads[0]) }
                ads.forEach { ad -> holder.action(ad.title) { focusClick(ad) } }
            }
            TYPE_USER -> {
                // A blank auth code counts as logged out. The check runs at bind time, not at
                // refresh.
                if (dataManager.authCode().isBlank()) {
                    holder.bind("登录 / 注册", "登录后享受会员价").onClick { loginClick() }
                } else {
                    val user = dataManager.currentUser()
                    holder.bind(user?.name, null)
                    holder.action(if (checkedIn) "已签到" else "签到") { checkinClick() }
                    if (pendingTasks > 0) holder.action("$serviceName $pendingTasks") { checkinClick() }
                    // The expiry label appears only for a positive integer "score", and a missing
                    // "exp_date" prints as empty. Its action is empty, so it only informs.
                    expScore?.takeIf { it.has("score") && it["score"].asInt > 0 }?.let {
                        holder.action("${it["score"].asInt} 积分将于 ${it["exp_date"]?.asString ?: ""} 过期") {}
                    }
                    // A "sign" object in either source adds one more button, which opens that ad.
                    obj("sign")?.let { sign ->
                        val ad = gson.fromJson(sign, FocusAd::class.java)
                        holder.action(ad.title) { signClick(ad) }
                    }
                }
            }
            TYPE_MENU -> {
                holder.bind(null)
                gson.fromJson(array("menus"), Array<Menu>::class.java).forEach { menu ->
                    holder.action(menu.name) { menuClick(menu) }
                }
            }
            // A tap switches tab instead of opening the notice.
            TYPE_NOTICE -> holder.bind(noticeName, if (noticeState == 0) null else noticeState.toString()).onClick { switchTabClick() }
            TYPE_TRIP -> {
                // obj("trip") returned an object when this row was added, so Gson gets an object
                // here.
                val trip = gson.fromJson(obj("trip"), Trip::class.java)
                holder.bind(trip.hotel_name, "${trip.start_date} - ${trip.end_date}").onClick { travelClick(trip.order_code) }
                holder.action("电话") { telClick(trip) }
                // Passes the travel tab's view id, so the host can switch to that tab.
                holder.action("全部行程") { tabClick(R.id.main_tab_travel) }
            }
            TYPE_SPLASH -> {
                // The !! holds because refresh added this code only for a non-null slot of the
                // same array, and setSplashes always refreshes.
                val splash = splashes!![row - TYPE_SPLASH]!!
                holder.bind(if (fullScreen) null else splash.title, image = splash.image).onClick { urlClick(splash.android_url, splash.redirect_type) }
            }
            TYPE_EVENT -> {
                // The index within the band picks the element of "activities".
                val event = gson.fromJson(array("activities")[row - TYPE_EVENT], Event::class.java)
                holder.bind(event.name, image = event.image).onClick { eventClick(event.code) }
            }
            TYPE_HOTEL -> {
                // Same reasoning as the splash row: the code exists only for a non-null slot.
                val hotel = hotels!![row - TYPE_HOTEL]!!
                holder.bind(hotel.name, hotel.desc, image = hotel.image).onClick { hotelClick(hotel) }
            }
            TYPE_FEEDBACK -> {
                holder.bind(null)
                holder.action("意见反馈") { feedbackClick() }
                holder.action("投诉建议") { adviceClick() }
            }
            else -> bindSearch(holder)
        }
    }

    private fun bindSearch(holder: RowHolder) {
        // Indexes 1 and 2 of the calendars are used as the stay's first and last day, and the
        // night count is daysBetween of those two.
        val dates = CalendarHelper.calendars()
        val location = when {
            locating -> "定位中"
            located -> "我的位置"
            else -> "定位"
        }
        holder.bind(city?.name ?: "选择城市",
                "${Utils.format(dates[1], "MM-dd")} - ${Utils.format(dates[2], "MM-dd")} 共${Utils.daysBetween(dates[1], dates[2])}晚",
                if (searchKey.isEmpty()) "酒店名/地名/关键字" else searchKey)
        // Title and description act as separate buttons, opening the city picker and the date
        // picker.
        holder.title.setOnClickListener { cityClick() }
        holder.desc.setOnClickListener { dateClick() }
        holder.action(location) { locateClick() }
        // Each kind button is re-marked on every bind. A tap stores the type and redraws only this
        // row, without calling refresh.
        arrayOf("全日房" to 0, "时租房" to 0x2000, "凌晨房" to 0x3000).forEach { (name, type) ->
            holder.action(name) {
                hotelType = type
                // adapterPosition is read at tap time, so it follows the row even if rows moved
                // after binding.
                notifyItemChanged(holder.adapterPosition)
            }.isSelected = hotelType == type
        }
        // bookClick gets 0 whatever kind is selected; selectedType is what exposes hotelType.
        holder.action("查询酒店") { bookClick(0) }
    }

    /**
     * A key present in homeData but not holding an array falls through to config. When neither
     * source has one, the result is an empty array, never null.
     */
    private fun array(key: String) = when {
        homeData.has(key) && homeData[key].isJsonArray -> homeData.getAsJsonArray(key)
        config.has(key) && config[key].isJsonArray -> config.getAsJsonArray(key)
        else -> com.google.gson.JsonArray()
    }

    /**
     * Uses the same lookup order for objects, and returns null when neither source holds an object
     * under the key.
     */
    private fun obj(key: String): JsonObject? = when {
        homeData.has(key) && homeData[key].isJsonObject -> homeData.getAsJsonObject(key)
        config.has(key) && config[key].isJsonObject -> config.getAsJsonObject(key)
        else -> null
    }

    /**
     * Bands sit 1000 apart, so an indexed row kind keeps its band only while its index stays below
     * 1000.
     */
    companion object {
        /**
         * Public and below 1000, so the band decoding maps it to 0 rather than to any real band.
         */
        const val TYPE_SEARCH = 17
        private const val TYPE_FOCUS = 1000
        private const val TYPE_USER = 2000
        private const val TYPE_MENU = 3000
        private const val TYPE_NOTICE = 4000
        private const val TYPE_TRIP = 5000
        private const val TYPE_SPLASH = 6000
        private const val TYPE_EVENT = 7000
        private const val TYPE_HOTEL = 8000
        private const val TYPE_FEEDBACK = 9000
    }
}
