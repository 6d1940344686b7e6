/*
 * Shows a map around one hotel with a paged list of nearby places for a chosen category, and can
 * hand the user off to an installed map app to navigate there. onCreate reads the coordinates from
 * the intent, sizes the list panel to half the screen, and wires the adapter, marker taps, paging
 * and the navigation dialog. It then calls getNearType, whose callback builds the category buttons
 * and calls getNearby. The nearby callback clears the map, draws the hotel and place markers and
 * fills the adapter. The fields page, nearType, expanded and animating are shared by the click
 * handlers and callbacks, and animating blocks taps while the panel slides.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v7.widget.LinearLayoutManager
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ZoomControls

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.an.xrecyclerview.view.XRecyclerView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.NearbyAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.MapAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.HomeInnViewDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.NearbyHotel
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.util.location.LocationInfo
import com.lorrelix.homeinn.view.CollapseAnimation
import com.lorrelix.homeinn.view.ExpandAnimation

import kotlinx.android.synthetic.main.activity_nearby.*

import java.text.DecimalFormat

class NearbyActivity : com.lorrelix.homeinn.activity.BaseActivity() {
    private lateinit var adapter: NearbyAdapter
    private lateinit var mapView: MapView
    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var toast: HomeInnToastDialog
    private lateinit var mapApi: MapAPIService
    private lateinit var navigateAlert: HomeInnViewDialog
    private lateinit var navigaterView: View
    private lateinit var map: AMap
    private lateinit var displayMetrics: DisplayMetrics
    private lateinit var expandAnimation: ExpandAnimation
    private lateinit var collapseAnimation: CollapseAnimation
    private lateinit var inflater: LayoutInflater

    /**
     * Hotel coordinates, rounded to six decimals in onCreate; a value of zero or below counts as
     * missing in onCreate, addHotelMark and the navigate button setup.
     */
    private var lat = 0.0
    private var lng = 0.0
    private var hotelName: String? = null
    private var locationInfo: LocationInfo? = null
    /**
     * Title of the place last tapped in the list or on the map; it is written here but never read
     * in this class.
     */
    private var currentNearName = ""
    /**
     * Panel heights in pixels. For example, a 1920 px tall screen at density 3 gives halfHeight
     * 960 and expandHeight 1920 - 240 = 1680.
     */
    private var halfHeight = 0
    private var expandHeight = 0
    /**
     * expanded records the last finished panel state and is used by onResume to restore the
     * height. animating is true from a control tap until the animation's end listener runs or
     * onPause resets it.
     */
    private var expanded = false
    private var animating = false
    /**
     * Zero-based page sent to nearBy. It is raised before a pull-up request, and the callbacks
     * lower it again if that page fails or comes back empty.
     */
    private var page = 0
    /**
     * Categories from the nearType call. Null or empty means they never loaded, and the retry
     * handler then fetches them again instead of places.
     */
    private var nearTypes: Array<ApiResponse.NearType>? = arrayOf()
    /**
     * Category code sent with nearBy, taken from the checked radio button id. When it is "2",
     * titles come from shop_title instead of title.
     */
    private var nearType = "1"
    /**
     * Rebuilt fresh in addNearMark on each result, so the camera only fits the current page's
     * places.
     */
    private var bounds = LatLngBounds.Builder()
    /**
     * Refreshed on each navigate tap, just before the dialog rows are set up.
     */
    private var hasAmap = false
    private var hasBmap = false


    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        toast = HomeInnToastDialog(this)
        progressDialog = HomeInnProgressDialog(this)
        // Formatting and parsing back rounds to six decimals; for example, 31.12345678 becomes
        // "31.123457" and then 31.123457.
        val format = DecimalFormat("#.000000")
        when {
            // Router launches pass the coordinates as strings and the name under "hotelname".
            // Other callers pass doubles, defaulting to 0.0, and the name under "hotel_name".
            this.intent.hasExtra("from_router") -> {
                this.lat = format.format(java.lang.Double.parseDouble(intent.getStringExtra("lat"))).toDouble()
                lng = format.format(java.lang.Double.parseDouble(intent.getStringExtra("lng"))).toDouble()
                hotelName = intent.getStringExtra("hotelname")
            }
            else -> {
                lat = format.format(intent.getDoubleExtra("lat", 0.0)).toDouble()
                lng = format.format(intent.getDoubleExtra("lng", 0.0)).toDouble()
                hotelName = intent.getStringExtra("hotel_name")
            }
        }
        // The toast gets a callback that calls onBackPressed, but setup below still runs. The
        // hotel marker and navigate button are skipped by their own coordinate checks.
        if (lat <= 0 || lng <= 0) {
            toast.show("酒店坐标错误") {
                this.onBackPressed()
            }
        }
        // The layout must be set before list_layout, control_btn and the other synthetic view
        // properties below are used.
        this.setContentView(R.layout.activity_nearby)
        this.displayMetrics = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(displayMetrics)
        halfHeight = displayMetrics.heightPixels / 2
        // The expanded panel is the full height minus 80 dp.
        expandHeight = (displayMetrics.heightPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80f, displayMetrics)).toInt()
        // Apart from onPause, this listener and the collapse one are the only places that clear
        // animating. They also swap the arrow icon to match the new state.
        expandAnimation = ExpandAnimation(list_layout, halfHeight, expandHeight)
            .setOnAnimationEndListener(object : ExpandAnimation.OnAnimationEndListener {
                override fun onAnimationEnd() {
                    control_btn.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_arrow_down_normal, getTheme()))
                    expanded = true
                    animating = false
                }
            })
        collapseAnimation = CollapseAnimation(list_layout, halfHeight, expandHeight)
            .setOnAnimationEndListener(object : CollapseAnimation.OnAnimationEndListener {
                override fun onAnimationEnd() {
                    control_btn.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_arrow_up_normal, getTheme()))
                    expanded = false
                    animating = false
                }
            })
        // The panel starts at halfHeight, which matches expanded = false.
        val listParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, halfHeight)
        this.list_layout.layoutParams = listParams
        // Taps during a slide are ignored. animating is set right after the start, so a second tap
        // cannot launch the opposite animation.
        control_btn.setOnClickListener {
            if (!animating) {
                if (expanded) {
                    list_layout.animation = collapseAnimation
                    list_layout.startAnimation(collapseAnimation)
                } else {
                    list_layout.animation = expandAnimation
                    list_layout.startAnimation(expandAnimation)
                }
                animating = true
            }
        }
        back_btn.setOnClickListener {
            this.onBackPressed()
        }
        // Read once here. If it is null, both navigate handlers show a warning instead of the
        // dialog.
        locationInfo = DataManager(this).getLocationInfo()
        mapView = findViewById(R.id.map_view)
        // MapView must get onCreate with the saved state before its map is read. The lifecycle
        // overrides below forward the pause, resume, destroy and save calls to it.
        mapView.onCreate(savedInstanceState)
        map = mapView.map
        // Tapping a list item moves the camera to the place at zoom 17 over 800 ms and highlights
        // it in the adapter. A place without positive coordinates only updates currentNearName.
        adapter = NearbyAdapter(this, {
            if (!animating) {
                Analytics.trackEvent("book_hotel_around_shop")
                currentNearName = if (nearType == "2") it.shop_title else it.title
                if (it.lat > 0 && it.lng > 0) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(it.lat, it.lng), 17f), 800, null)
                    adapter.selectLocation(LatLng(it.lat, it.lng))
                }
            }
        })
            .setOnNavigateClick({
                // The place becomes the destination. Each dialog row is shown only when its app is
                // installed, and its click listener is replaced on every tap so it captures this
                // place. The split lines follow their rows.
                if (!animating) {
                    // 启动第三方导航
                    val title = if (nearType == "2") it.shop_title else it.title
                    val destLat = it.lat
                    val destLng = it.lng
                    hasAmap = Utils.isAmapInstalled(this)
                    hasBmap = Utils.isBaiduMapInstalled(this)
                    if (locationInfo == null) {
                        toast.show(R.string.navigate_no_location_warning)

                    } else if (!hasAmap && !hasBmap) {
                        toast.show(R.string.navigate_no_app_warning)
                    } else {
                        if (hasAmap && hasBmap) {
                            navigaterView.findViewById<View>(R.id.amap_layout).visibility = View.VISIBLE
                            navigaterView.findViewById<View>(R.id.amap_layout).setOnClickListener {
                                Analytics.trackEvent("book_hotel_around_navigation", mapOf(Pair("map_name", "amap")))
                                navigateAmap(destLat, destLng, title)
                                navigateAlert.dismiss()
                            }
                            navigaterView.findViewById<View>(R.id.bmap_layout).visibility = View.VISIBLE
                            navigaterView.findViewById<View>(R.id.bmap_layout).setOnClickListener {
                                // The second app is given the user's stored location as the start
                                // and the destination as strings. locationInfo was checked for
                                // null above.
                                navigateBmap(locationInfo!!.lat, locationInfo!!.lng, title, destLat.toString(), destLng.toString())
                                Analytics.trackEvent("book_hotel_around_navigation", mapOf(Pair("map_name", "baidumap")))
                                navigateAlert.dismiss()
                            }
                            navigaterView.findViewById<View>(R.id.amap_split).visibility = View.VISIBLE
                            navigaterView.findViewById<View>(R.id.bmap_split).visibility = View.VISIBLE
                        } else if (hasAmap) {
                            navigaterView.findViewById<View>(R.id.amap_layout).visibility = View.VISIBLE
                            navigaterView.findViewById<View>(R.id.amap_layout).setOnClickListener {
                                navigateAmap(destLat, destLng, title)
                                navigateAlert.dismiss()
                            }
                            navigaterView.findViewById<View>(R.id.bmap_layout).visibility = View.GONE
                            navigaterView.findViewById<View>(R.id.amap_split).visibility = View.VISIBLE
                            navigaterView.findViewById<View>(R.id.bmap_split).visibility = View.GONE
                        } else {
                            navigaterView.findViewById<View>(R.id.amap_layout).visibility = View.GONE
                            navigaterView.findViewById<View>(R.id.bmap_layout).visibility = View.VISIBLE
                            navigaterView.findViewById<View>(R.id.bmap_layout).setOnClickListener {
                                navigateBmap(locationInfo!!.lat, locationInfo!!.lng, title, destLat.toString(), destLng.toString())
                                navigateAlert.dismiss()
                            }
                            navigaterView.findViewById<View>(R.id.amap_split).visibility = View.GONE
                            navigaterView.findViewById<View>(R.id.bmap_split).visibility = View.VISIBLE
                        }
                        navigateAlert.show()
                    }

                }
            })
            .setOnRetryClick({
                // If categories never arrived, they are reloaded, and their callback then loads
                // places. Otherwise the current page is fetched again.
                if (nearTypes == null || nearTypes!!.isEmpty()) {
                    getNearType()
                } else {
                    getNearby()
                }
            })
        progressDialog.cancelable(true)
        mapApi = ApiFactory.create(MapAPIService::class.java)

        // The dialog and its view are built once and shared by the list's navigate handler and
        // navigate_btn; each tap rewires the rows.
        navigateAlert = HomeInnViewDialog(this, R.style.AppDialog_White_Bottom).setBottomStyle()
        navigaterView = LayoutInflater.from(this).inflate(R.layout.dialog_navigater, null, false)
        navigaterView.findViewById<View>(R.id.cancel).setOnClickListener {
            navigateAlert.dismiss()
        }
        navigateAlert.setContentViews(navigaterView)

        near_list.setRefreshTag("当前页数:")
        near_list.setFootLoadText(R.string.xlistview_footer_hint_sp)
        near_list.setFootMoreText(R.string.xlistview_footer_hint_ready_sp)
        near_list.setHeadLoadText(R.string.xlistview_header_hint_sp)
        near_list.setHeadMoreText(R.string.xlistview_header_hint_ready_sp)
        near_list.setLayoutManager(LinearLayoutManager(this))
        near_list.setPullLoadMoreEnable(true)
        near_list.setSwipeEnable(false)
        near_list.setPullRefreshListener(object : XRecyclerView.b {
            // pull down: go back one page
            override fun a() {
                if (page > 0) {
                    page--
                }
                getNearby()
            }

            // pull up: load the next page
            override fun b() {
                // The page is raised before the request; nearbyCallback lowers it again if nothing
                // is shown.
                page++
                getNearby()
            }
        })
        near_list.setAdapter(adapter)

        // Hides the first ZoomControls child of the map view, if there is one.
        for (i in 0 until mapView.childCount) {
            val view = mapView.getChildAt(i)
            if (view is ZoomControls) {
                view.visibility = View.GONE
                break
            }
        }
        map.uiSettings.setAllGesturesEnabled(true)
        map.setOnMarkerClickListener(object : AMap.OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker): Boolean {
                if (!animating) {
                    // Only markers from addNearMark carry a title and snippet. The hotel marker
                    // has neither, so tapping it does nothing.
                    if (marker.title != null && marker.snippet != null) {
                        var position = -1
                        try {
                            position = Integer.parseInt(marker.snippet)
                        } catch (e: NumberFormatException) {
                            // a non-numeric snippet leaves the position invalid
                        }

                        // The snippet is an index into the current result. For example, snippet
                        // "3" with 10 items passes and scrolls the list to position 4.
                        if (position in 0 until adapter.itemCount) {
                            currentNearName = marker.title
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.position, 17f), 800, null)
                            adapter.selectLocation(marker.position)
                            near_list.smoothScrollToPosition(position + 1)
                        }

                    }
                }
                // The click is consumed in every case, including ignored taps.
                return true
            }
        })


        // Navigating to the hotel itself is offered only with valid coordinates; otherwise
        // navigate_btn keeps its layout visibility.
        if (lat > 0 && lng > 0) {
            navigate_btn.visibility = View.VISIBLE
            this.navigate_btn.setOnClickListener {
                if (!animating) {
                    hasAmap = Utils.isAmapInstalled(this)
                    hasBmap = Utils.isBaiduMapInstalled(this)
                    if (locationInfo == null) {
                        toast.show(R.string.navigate_no_location_warning)

                    } else if (!hasAmap && !hasBmap) {
                        toast.show(R.string.navigate_no_app_warning)
                    } else {
                        if (hasAmap && hasBmap) {
                            navigaterView.findViewById<View>(R.id.amap_layout).visibility = View.VISIBLE
                            navigaterView.findViewById<View>(R.id.amap_layout).setOnClickListener {
                                Analytics.trackEvent("book_hotel_around_navigation", mapOf(Pair("map_name", "amap")))
                                // Same dialog setup as the list handler, but the destination is
                                // the hotel from the intent.
                                navigateAmap(lat, lng, hotelName!!)
                                navigateAlert.dismiss()
                            }
                            navigaterView.findViewById<View>(R.id.bmap_layout).visibility = View.VISIBLE
                            navigaterView.findViewById<View>(R.id.bmap_layout).setOnClickListener {
                                navigateBmap(locationInfo!!.lat, locationInfo!!.lng, hotelName!!, lat.toString(), lng.toString())
                                Analytics.trackEvent("book_hotel_around_navigation", mapOf(Pair("map_name", "baidumap")))
                                navigateAlert.dismiss()
                            }
                            navigaterView.findViewById<View>(R.id.amap_split).visibility = View.VISIBLE
                            navigaterView.findViewById<View>(R.id.bmap_split).visibility = View.VISIBLE
                        } else if (hasAmap) {
                            navigaterView.findViewById<View>(R.id.amap_layout).visibility = View.VISIBLE
                            navigaterView.findViewById<View>(R.id.amap_layout).setOnClickListener {
                                navigateAmap(lat, lng, hotelName!!)
                                navigateAlert.dismiss()
                            }
                            navigaterView.findViewById<View>(R.id.bmap_layout).visibility = View.GONE
                            navigaterView.findViewById<View>(R.id.amap_split).visibility = View.VISIBLE
                            navigaterView.findViewById<View>(R.id.bmap_split).visibility = View.GONE
                        } else {
                            navigaterView.findViewById<View>(R.id.amap_layout).visibility = View.GONE
                            navigaterView.findViewById<View>(R.id.bmap_layout).visibility = View.VISIBLE
                            navigaterView.findViewById<View>(R.id.bmap_layout).setOnClickListener {
                                navigateBmap(locationInfo!!.lat, locationInfo!!.lng, hotelName!!, lat.toString(), lng.toString())
                                navigateAlert.dismiss()
                            }
                            navigaterView.findViewById<View>(R.id.amap_split).visibility = View.GONE
                            navigaterView.findViewById<View>(R.id.bmap_split).visibility = View.VISIBLE
                        }
                        navigateAlert.show()
                    }

                }
            }
        }

        // Categories load first, and places are fetched only from nearTypeCallback once they
        // arrive.
        getNearType()
        NBSAppInstrumentation.activityCreateEndIns()
    }


    /**
     * Formats the amap_navigate resource with the destination and title into a URI. Setting the
     * package limits startActivity to that one app.
     */
    private fun navigateAmap(lat: Double, lng: Double, title: String) {
        val uri = Uri.parse(getString(R.string.amap_navigate, lat.toString(), lng.toString(), title))
        val intent = Intent()
        intent.addCategory("android.intent.category.DEFAULT")
        intent.`package` = "com.autonavi.minimap"
        intent.data = uri
        Analytics.trackEvent("map_navigate", mapOf(Pair("map_name", "amap")))
        startActivity(intent)
    }

    /**
     * Formats bmap_navigate1 with the start point, name and destination, then parses the whole
     * string into an Intent with Intent.getIntent.
     */
    private fun navigateBmap(slat: Double, slng: Double, name: String, lat: String, lng: String) {
        val uri = getString(R.string.bmap_navigate1, slat.toString(), slng.toString(), name, lat, lng)
        Utils.log("start bmap nav = $uri")
        val intent = Intent.getIntent(uri)
        Analytics.trackEvent("map_navigate", mapOf(Pair("map_name", "baidu")))
        startActivity(intent)
    }


    /**
     * Builds one radio button per category while a width budget lasts. The budget is the screen
     * width minus 180 dp, and each name subtracts its character count in dp. For example, at 1080
     * px and density 3 the budget is 540 px, and a four-character name uses 12 px. Once the budget
     * goes negative, later names are skipped.
     */
    private fun loadFestivalProgress() {
        inflater = LayoutInflater.from(this)
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        var typeWidth = (dm.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180f, dm)).toInt()
        type_layout.visibility = View.VISIBLE
        // An empty list hides the row but keeps its space.
        if (nearTypes != null && nearTypes!!.isNotEmpty()) {
            type_layout.removeAllViews()
            var index = 0
            for (type in nearTypes!!) {
                val name = type.name
                typeWidth -= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, name!!.length.toFloat(), dm).toInt()
                if (typeWidth > 0) {
                    val typeView = inflater.inflate(R.layout.item_near_type_icon, type_layout, false)
                    val typeButton = typeView.findViewById<RadioButton>(R.id.type_name)
                    typeButton.text = type.name
                    // Ids count only the buttons actually added, starting at 1. The first one is
                    // checked before the listener is attached, so that check does not start a
                    // request.
                    index++
                    typeButton.id = index
                    if (index == 1) {
                        typeButton.isChecked = true
                    }
                    Utils.log(" id--->button--->" + typeButton.id)
                    // The same listener is set again on every iteration, and the last one stays. A
                    // change maps ids 1 to 4 to the same code and anything else to "1", then
                    // reloads from page 0.
                    type_layout.setOnCheckedChangeListener { _, checkedId ->
                        nearType = when (checkedId) {
                            1 -> "1"
                            2 -> "2"
                            3 -> "3"
                            4 -> "4"
                            else -> "1"
                        }
                        page = 0
                        getNearby()
                    }
                    type_layout.addView(typeView)
                }

            }
        } else {
            type_layout.visibility = View.INVISIBLE
        }

    }


    override fun onPause() {
        super.onPause()
        // Clearing the animation can stop the end listener from running, so animating is reset
        // here or later taps would stay blocked.
        animating = false
        list_layout?.clearAnimation()
        mapView.onPause()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        // The animations are bound to list_layout again, and the height is set from expanded, so a
        // slide interrupted by onPause resumes at its last finished state.
        expandAnimation.setTargetView(list_layout)
        collapseAnimation.setTargetView(list_layout)
        if (expanded) {
            control_btn.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_arrow_down_normal, getTheme()))
            val expandParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, expandHeight)
            this.list_layout.layoutParams = expandParams
        } else {
            control_btn.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_arrow_up_normal, getTheme()))
            val listParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, halfHeight)
            this.list_layout.layoutParams = listParams
        }
        mapView.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
        navigateAlert.dismiss()
        progressDialog.dismiss()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    /**
     * The base class's reload hook fetches the current page and category again.
     */
    override fun loadData() {
        getNearby()
    }

    fun addHotelMark() {
        if (lat > 0 && lng > 0) {
            // Anchored at bottom centre. It has no title or snippet, so the marker click listener
            // ignores it.
            val markerOption = MarkerOptions()
                .draggable(false)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_hotel))
                .position(LatLng(lat, lng))
                .anchor(0.5f, 1f)

            map.addMarker(markerOption)
        }
    }

    fun addNearMark(near: Array<NearbyHotel>) {
        // A new builder each time keeps old pages' places out of the camera fit.
        bounds = LatLngBounds.Builder()
        var included = false
        if (near.isNotEmpty()) {
            for ((i, loc) in near.withIndex()) {
                if (loc.lat > 0 && loc.lng > 0) {
                    val markerOption = MarkerOptions()
                        .draggable(false)
                        .title(if (nearType == "2") loc.shop_title else loc.title)
                        .snippet(i.toString())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.near_mark_icon))
                        .position(LatLng(loc.lat, loc.lng))
                        .anchor(0.5f, 1f)
                    map.addMarker(markerOption)
                    bounds.include(LatLng(loc.lat, loc.lng))
                    included = true
                }
            }
        }
        // The camera fits all drawn places with 50 dp padding over 1000 ms. If no place had valid
        // coordinates, the camera stays where it is.
        if (included) {
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toInt()), 1000, null)
        }
    }

    fun getNearby() {
        progressDialog.show()
        showStatus(STATUS_PROGRESS)
        // A newer request (another kind or page) replaces the one still on its way, whose late answer would otherwise
        // show the old kind's places over the new ones.
        nearbyCall?.cancel()
        // The call is kept so the next getNearby can cancel it.
        nearbyCall = mapApi.nearBy(lat, lng, page, nearType).apply { enqueue(nearbyCallback) }
    }

    fun getNearType() {
        progressDialog.show()
        // This request is not stored or cancelled; each call enqueues a new one with the same
        // callback.
        mapApi.nearType().enqueue(nearTypeCallback)
    }

    /**
     * The in-flight places request, or null before the first one.
     */
    private var nearbyCall: retrofit2.Call<ApiResponse<Array<NearbyHotel>>>? = null

    private val nearbyCallback = object : retrofit2.Callback<ApiResponse<Array<NearbyHotel>>> {
        override fun onFailure(call: retrofit2.Call<ApiResponse<Array<NearbyHotel>>>?, t: Throwable?) {
            if (call?.isCanceled == true) return // replaced by a newer request, which answers for the screen
            progressDialog.dismiss()
            showStatus(STATUS_DONE)
            near_list?.d()
            near_list?.c()
            // Both branches show the same toast. A failed later page steps back; for example, if
            // page 2 fails, page goes to 1, so the next pull-up asks for page 2 again.
            if (page > 0) {
                toast.show(R.string.label_api_no_response)
                page--
            } else {
                toast.show(R.string.label_api_no_response)
            }
        }

        override fun onResponse(call: retrofit2.Call<ApiResponse<Array<NearbyHotel>>>?, response: retrofit2.Response<ApiResponse<Array<NearbyHotel>>>?) {
            progressDialog.dismiss()
            showStatus(STATUS_DONE)
            near_list?.d()
            near_list?.c()
            var notEmpty = false
            if (response != null && response.isSuccessful) {
                val body = response.body()
                // Null when the body is missing or result_code is not 0. That case empties the
                // list and shows the server message inside the adapter.
                val result = if (body != null && body.result_code == 0) body.data else null
                if (result != null) {
                    if (result.isNotEmpty()) {
                        notEmpty = true
                        near_list?.setRefreshTime("第${page + 1}页")
                        // A non-empty page replaces everything: the map is cleared, the hotel
                        // marker and place markers are redrawn, the adapter is filled and the list
                        // scrolls to the top.
                        map.clear()
                        addHotelMark()
                        addNearMark(result)
                        adapter.setData(result, animating, nearType)
                        near_list?.smoothScrollToPosition(0)
                    } else {
                        // An empty first page clears the map and list. An empty later page keeps
                        // the previous page's markers and rows, and only the toast is shown.
                        if (page == 0) {
                            map.clear()
                            addHotelMark()
                            adapter.setData(result, animating, nearType)
                        }
                        toast.show(body?.result)
                    }
                } else {
                    adapter.setData(arrayOf(), animating, nearType)
                    adapter.showMessage(body?.result, true)
                }

            } else {
                toast.show(R.string.label_api_no_response)
            }
            // Page steps back whenever nothing new was shown, including HTTP failure. For example,
            // pulling up from page 1 to page 2 and getting nothing returns page to 1.
            if (page > 0) {
                if (!notEmpty) {
                    page--
                }
            }
        }
    }

    private val nearTypeCallback = object : retrofit2.Callback<ApiResponse<Array<ApiResponse.NearType>>> {
        // The error goes into the adapter. nearTypes is still empty, so the adapter's retry
        // handler calls getNearType again.
        override fun onFailure(call: retrofit2.Call<ApiResponse<Array<ApiResponse.NearType>>>, t: Throwable) {
            progressDialog.dismiss()
            adapter.setData(arrayOf(), animating, nearType)
            adapter.showMessage(getString(R.string.label_api_no_response), true)
        }

        override fun onResponse(call: retrofit2.Call<ApiResponse<Array<ApiResponse.NearType>>>, response: retrofit2.Response<ApiResponse<Array<ApiResponse.NearType>>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                val body = response.body()
                if (body != null && body.result_code == 0 && body.data != null) {
                    // Stores the categories, builds the buttons, then loads the first page with
                    // the current nearType, which is "1" unless changed.
                    nearTypes = response.body()!!.data
                    loadFestivalProgress()
                    getNearby()
                } else {
                    adapter.setData(arrayOf(), animating, nearType)
                    adapter.showMessage(body?.result, true)
                }
            } else {
                adapter.setData(arrayOf(), animating, nearType)
                // Falls back to an empty message when the unsuccessful response has no body.
                val result = response?.body()?.result ?: ""
                adapter.showMessage(result, true)
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Reports the key code with this class name before normal handling.
        NBSActionInstrumentation.onKeyDownAction(keyCode, javaClass.name)
        return super.onKeyDown(keyCode, event)
    }


    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onStart() {
        // Reports the start to the state monitor before the platform start runs, then records the
        // end of the start.
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        // Reports the stop before the platform stop runs.
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }

}
