/*
 * Shows a hotel's position on an AMap map and offers navigation, ride-service and nearby-search
 * actions from that screen. onCreate reads the hotel's coordinates, name, address and a
 * nearby-button flag from the launching Intent, loads the stored device location through
 * DataManager, wires every button and centers the map on the hotel. Each lifecycle callback is
 * forwarded to the MapView, and onResume also refetches the BusService list that fills the taxi
 * OptionsDialog. onStart checks the fine-location permission and, when it is missing, shows a
 * PermissionDialog whose request result comes back to onRequestPermissionsResult. The navigation
 * dialog is rebuilt on every tap so that it shows only the map apps that are installed.
 */
package com.lorrelix.homeinn.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ZoomControls

import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.MapAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.HomeInnViewDialog
import com.lorrelix.homeinn.dialog.OptionsDialog
import com.lorrelix.homeinn.dialog.PermissionDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.BusService
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.util.location.LocationInfo

import java.util.Arrays

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MapActivity : BaseActivity() {

    private lateinit var mapView: MapView
    private lateinit var navigateAlert: HomeInnViewDialog
    private lateinit var toast: HomeInnToastDialog
    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var taxi: OptionsDialog
    /**
     * Content view of navigateAlert, inflated once; on each navigation tap its amap and bmap rows
     * and separators are shown or hidden, and their click listeners are replaced.
     */
    private lateinit var navigater: View

    private lateinit var mapApi: MapAPIService

    /**
     * Recomputed from the Utils checks on every navigation tap, so installing or removing a map
     * app while this screen is open is picked up.
     */
    private var hasAmap = false
    private var hasBmap = false

    /**
     * Hotel coordinates from the Intent; a missing extra gives 0.0, which the positive checks
     * below treat as no location.
     */
    private var lat = 0.0
    private var lng = 0.0
    private var hotelName: String? = null
    private var locationInfo: LocationInfo? = null

    /**
     * Written only by bd_encrypt.
     */
    private var bdLat: Double = 0.0
    private var bdLng: Double = 0.0

    private var nearVisible = true


    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)

        lat = intent.getDoubleExtra("lat", 0.0)
        lng = intent.getDoubleExtra("lng", 0.0)
        hotelName = intent.getStringExtra("hotel_name")
        nearVisible = intent.getBooleanExtra("visibility_near", true)
        // Read once here; every later tap uses this snapshot, so a location stored after the
        // activity opens is not seen by this instance.
        locationInfo = DataManager(this).getLocation()

        mapView = findViewById(R.id.map_view)
        // The MapView must get onCreate with the saved state before mapView.map is read below; the
        // remaining lifecycle calls are forwarded in the overrides further down.
        mapView.onCreate(savedInstanceState)

        toast = HomeInnToastDialog(this)
        // Called with the chosen BusService: closes the dialog and opens android_url in
        // WebViewActivity, asking for a token only when redirect_type is exactly "oauth2".
        taxi = OptionsDialog(this) {
            taxi.dismiss()
            startActivity(
                Intent(this@MapActivity, WebViewActivity::class.java).apply {
                    putExtra("web_title", it.name)
                    putExtra("need_token", it.redirect_type == "oauth2")
                    putExtra("url_data", it.android_url)
                }
            )
        }

        progressDialog = HomeInnProgressDialog(this)
        progressDialog.cancelable(true)

        mapApi = ApiFactory.create(MapAPIService::class.java)

        navigateAlert = HomeInnViewDialog(
            this@MapActivity,
            R.style.AppDialog_White_Bottom
        ).setBottomStyle()
        // Inflated without a parent so the dialog can take it as its content; the same view is
        // reused for the whole life of the activity.
        navigater = LayoutInflater.from(this@MapActivity)
            .inflate(R.layout.dialog_navigater, null, false)

        navigater.findViewById<View>(R.id.btn_cancel).setOnClickListener { navigateAlert.dismiss() }
        navigateAlert.setContentViews(navigater)

        taxi.setOptionTitle("出行服务")
        // taxiOptions still holds its empty initial array at this point; onResume fills it from
        // the server and passes it to the dialog again.
        taxi.setOptions(taxiOptions)

        // Hides the first ZoomControls child the MapView adds, so zooming is left to gestures,
        // which are enabled just below.
        val count = mapView.childCount
        for (index in 0 until count) {
            val child = mapView.getChildAt(index)
            if (child is ZoomControls) {
                child.visibility = View.GONE
                break
            }
        }

        val aMap = mapView.map
        val settings = aMap.uiSettings
        settings.setAllGesturesEnabled(true)

        if (hotelName != null)
            findViewById<TextView>(R.id.hotel_name).text = hotelName
        else
            findViewById<TextView>(R.id.hotel_name).visibility = View.GONE
        val address = intent.getStringExtra("hotel_address")
        findViewById<TextView>(R.id.hotel_address).text = address

        // A missing extra yields 0.0, so the camera move and marker are skipped; for example lat
        // 31.2, lng 121.4 passes, while any zero or negative value fails.
        if (lat > 0 && lng > 0) {
            aMap.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(lat, lng),
                    18f
                )
            )
            aMap.addMarker(MarkerOptions().apply {
                draggable(false)
                icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_hotel))
                position(LatLng(lat, lng))
                // Bottom-centre anchoring puts the tip of the pin icon on the hotel position
                // instead of the icon's middle.
                anchor(0.5f, 1.0f)
            })
        }

        findViewById<LinearLayout>(R.id.navigation_btn).setOnClickListener {
            // Same positive check as the marker: with no hotel coordinates the tap does nothing at
            // all.
            if (lat > 0 && lng > 0) {
                hasAmap = Utils.isAmapInstalled(this@MapActivity)
                hasBmap = Utils.isBaiduMapInstalled(this@MapActivity)
                // Order matters: a missing stored location warns first, even when map apps exist,
                // because the Baidu row reads locationInfo!! for its origin; with neither app
                // installed a different warning is shown.
                when {
                    locationInfo == null -> toast.show(R.string.navigate_no_location_warning)
                    hasAmap || hasBmap -> {
                        when {
                            // Both apps: both rows and both separators are shown;
                            // setOnClickListener replaces any listener left from an earlier tap
                            // rather than adding to it.
                            hasAmap && hasBmap -> {
                                navigater.findViewById<View>(R.id.amap_layout).visibility =
                                        View.VISIBLE
                                navigater.findViewById<View>(R.id.amap_layout).setOnClickListener {
                                    // Fills amap_navigate with the hotel lat, lng and name;
                                    // setPackage limits the Intent to the AMap package, so no
                                    // other app can resolve it.
                                    val uri =
                                        Uri.parse(
                                            getString(
                                                R.string.amap_navigate,
                                                "$lat",
                                                "$lng",
                                                hotelName
                                            )
                                        )
                                    val intent = Intent().apply {
                                        addCategory("android.intent.category.DEFAULT")
                                        setPackage("com.autonavi.minimap")
                                        data = uri
                                    }
                                    Analytics.logEvent(
                                        "map_navigate",
                                        mapOf("map_name" to "amap")
                                    )
                                    startActivity(intent)
                                    navigateAlert.dismiss()
                                }
                                navigater.findViewById<View>(R.id.bmap_layout).visibility =
                                        View.VISIBLE
                                navigater.findViewById<View>(R.id.bmap_layout).setOnClickListener {
                                    // bd_encrypt stores its result in bdLat and bdLng; the URI is
                                    // filled with the stored location as origin, then the hotel
                                    // name, lat and lng.
                                    bd_encrypt(lat, lng)
                                    val uri = getString(
                                        R.string.bmap_navigate1,
                                        "${locationInfo!!.latitude}",
                                        "${locationInfo!!.longitude}",
                                        hotelName,
                                        "$lat",
                                        "$lng"
                                    )
                                    Utils.log("start bmap nav = $uri")
                                    // Intent.getIntent parses the formatted string as an intent
                                    // URI, so bmap_navigate1 must produce a string in that form.
                                    val intent =
                                        Intent.getIntent(uri)
                                    Analytics.logEvent(
                                        "map_navigate",
                                        mapOf("map_name" to "baidu")
                                    )
                                    startActivity(intent)
                                }

                                navigater.findViewById<View>(R.id.amap_split).visibility =
                                        View.VISIBLE
                                navigater.findViewById<View>(R.id.bmap_split).visibility =
                                        View.VISIBLE
                            }
                            // Only AMap: the Baidu row and its separator are hidden.
                            hasAmap -> {
                                navigater.findViewById<View>(R.id.amap_layout).visibility =
                                        View.VISIBLE
                                navigater.findViewById<View>(R.id.amap_layout).setOnClickListener {
                                    val uri =
                                        Uri.parse(
                                            getString(
                                                R.string.amap_navigate,
                                                "$lat",
                                                "$lng",
                                                hotelName
                                            )
                                        )
                                    val intent = Intent().apply {
                                        addCategory("android.intent.category.DEFAULT")
                                        setPackage("com.autonavi.minimap")
                                        data = uri
                                    }
                                    Analytics.logEvent(
                                        "map_navigate",
                                        mapOf("map_name" to "amap")
                                    )
                                    startActivity(intent)
                                    navigateAlert.dismiss()
                                }
                                navigater.findViewById<View>(R.id.bmap_layout).visibility =
                                        View.GONE

                                navigater.findViewById<View>(R.id.amap_split).visibility =
                                        View.VISIBLE
                                navigater.findViewById<View>(R.id.bmap_split).visibility = View.GONE
                            }
                            else -> {
                                // Only Baidu: the mirror image of the AMap-only case.
                                navigater.findViewById<View>(R.id.amap_layout).visibility =
                                        View.GONE
                                navigater.findViewById<View>(R.id.bmap_layout).visibility =
                                        View.VISIBLE
                                navigater.findViewById<View>(R.id.bmap_layout).setOnClickListener {
                                    bd_encrypt(lat, lng)
                                    val uri = getString(
                                        R.string.bmap_navigate1,
                                        "${locationInfo!!.latitude}",
                                        "${locationInfo!!.longitude}",
                                        hotelName,
                                        "$lat",
                                        "$lng"
                                    )
                                    Utils.log("start bmap nav = $uri")
                                    val intent =
                                        Intent.getIntent(uri)
                                    Analytics.logEvent(
                                        "map_navigate",
                                        mapOf("map_name" to "baidu")
                                    )
                                    startActivity(intent)
                                }

                                navigater.findViewById<View>(R.id.amap_split).visibility = View.GONE
                                navigater.findViewById<View>(R.id.bmap_split).visibility =
                                        View.VISIBLE
                            }
                        }
                        // Shown once, after whichever of the three layouts applies has been set
                        // up.
                        navigateAlert.show()
                    }
                    else -> toast.show(R.string.navigate_no_app_warning)
                }
            }
        }
        findViewById<LinearLayout>(R.id.taxi_btn).setOnClickListener { taxi.show() }
        findViewById<ImageView>(R.id.back_btn).setOnClickListener { finish() }
        // Passes the hotel coordinates and name on unchanged; the row itself is hidden below when
        // visibility_near is false.
        findViewById<LinearLayout>(R.id.hotel_near).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    NearbyActivity::class.java
                ).apply {
                    putExtra("lat", lat)
                    putExtra("lng", lng)
                    putExtra("hotel_name", hotelName)
                })
        }

        if (nearVisible) {
            findViewById<LinearLayout>(R.id.hotel_near).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.hotel_near).visibility = View.GONE
        }

        // The my-location button appears only when a stored location exists with nonzero latitude
        // and longitude; its click handler repeats the same check before using locationInfo!!.
        if (locationInfo != null && locationInfo?.latitude != 0.0 && locationInfo?.longitude != 0.0) {
            findViewById<ImageView>(R.id.img_map_me).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.img_map_me).visibility = View.GONE
        }

        findViewById<ImageView>(R.id.img_map_me).setOnClickListener {
            if (locationInfo != null && locationInfo?.latitude != 0.0
                && locationInfo?.longitude != 0.0
            ) {
                loadFestivalProgress()
                aMap.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(
                            locationInfo!!.latitude,
                            locationInfo!!.longitude
                        ), 18f
                    )
                )
            }
        }

        findViewById<ImageView>(R.id.img_map_target).setOnClickListener {
            // Recenters on the hotel at zoom 18 with no coordinate check, so when the extras are
            // missing the camera moves to 0,0.
            aMap.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(
                        lat,
                        lng
                    ), 18f
                )
            )
        }

    }

    /**
     * Adds a my_location_icon marker at the stored location and always returns true; it
     * dereferences locationInfo!!, so callers must check for null first, and every call adds one
     * more marker.
     */
    private fun loadFestivalProgress(): Boolean {
        val festivalOptions = MarkerOptions().apply {
            draggable(false)
            position(
                LatLng(
                    locationInfo!!.latitude,
                    locationInfo!!.longitude
                )
            )
            icon(BitmapDescriptorFactory.fromResource(R.drawable.my_location_icon))
            anchor(0.5f, 1.0f)
        }
        mapView.map.addMarker(festivalOptions)
        return true
    }

    override fun onPause() {
        super.onPause()
        // Keeps the MapView in step with the activity lifecycle, as with the other forwarded
        // calls.
        mapView.onPause()
    }

    override fun onStart() {
        super.onStart()
        // Runs every time the activity becomes visible; the Boolean returned by setupToolbar is
        // not used here.
        setupToolbar()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
        // Refetched on every resume; Retrofit on Android delivers these callbacks on the main
        // thread, so the dialog can be updated directly.
        mapApi.busServices().enqueue(object : Callback<ApiResponse<Array<BusService>>> {
            override fun onFailure(call: Call<ApiResponse<Array<BusService>>>, t: Throwable) {
                // On failure only the field is cleared; taxi.setOptions is not called, so the
                // dialog keeps the list it was last given.
                taxiOptions = arrayOf()
            }

            override fun onResponse(
                call: Call<ApiResponse<Array<BusService>>>,
                response: Response<ApiResponse<Array<BusService>>>
            ) {
                // The server list is used only when the HTTP call succeeded and result_code is 0;
                // otherwise the dialog receives an empty array.
                taxiOptions = if (response.isSuccessful && response.body()!!.result_code == 0) {
                    response.body()?.data!!
                } else {
                    arrayOf()
                }
                taxi.setOptions(taxiOptions)
            }

        })
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
        // Dismissed here so that no dialog stays attached to a destroyed window.
        navigateAlert.dismiss()
        progressDialog.dismiss()
        taxi.dismiss()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    /**
     * Declared after the methods, but it is initialized at construction, before onCreate reads it.
     */
    private var taxiOptions = arrayOf<BusService>()

    companion object {
        // Request code passed to requestPermissions and matched in onRequestPermissionsResult.
        private const val REQUEST_PERMISSION_LOCATION = 691
    }

    //按偏移公式换算坐标，结果保存在 bdLat、bdLng
    fun bd_encrypt(gg_lat: Double, gg_lon: Double) {
        // Treats longitude as x and latitude as y, nudges the radius and angle, then shifts both;
        // for (0, 0): z = 0 and theta = 0.000003, so bdLng = 0.0065 and bdLat = 0.006.
        var x = gg_lon
        var y = gg_lat
        val z = sqrt(x * x + y * y) + 0.00002 * sin(y * Math.PI)
        val theta = atan2(y, x) + 0.000003 * cos(x * Math.PI)
        bdLng = z * cos(theta) + 0.0065
        bdLat = z * sin(theta) + 0.006
    }

    //onStart时判断是否有位置权限，如果没有，提示请求或授权
    private fun setupToolbar(): Boolean {
        // Returns true at once if permission is already granted; otherwise it shows a dialog and
        // returns false, and the two dialog variants differ only in the listener class on the
        // second button.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return true
        }

        // 如果当前应用之前请求过此权限但用户拒绝了请求，此方法将返回 true。
        val shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        if (shouldProvideRationale) {
            PermissionDialog(this).also {
                it.cancelOutside(false)
                it.setTitles(R.string.label_permission_location_title)
                it.setContent(R.string.label_permission_location_rationale)
                it.setFirstButton(
                    R.string.label_request_permission,
                    View.OnClickListener {
                        // The system's answer arrives in onRequestPermissionsResult under
                        // REQUEST_PERMISSION_LOCATION.
                        ActivityCompat.requestPermissions(
                            this@MapActivity,
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                            REQUEST_PERMISSION_LOCATION
                        )
                    })
                it.setSecondButton(
                    R.string.label_request_permission_cancel,
                    PermissionRationaleDismissListener(it)
                )
            }.show()
        } else {
            PermissionDialog(this).also {
                it.cancelOutside(false)
                it.setTitles(R.string.label_permission_location_title)
                it.setContent(R.string.label_permission_location_rationale)
                it.setFirstButton(
                    R.string.label_request_permission,
                    View.OnClickListener {
                        ActivityCompat.requestPermissions(
                            this@MapActivity,
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                            REQUEST_PERMISSION_LOCATION
                        )
                    })
                it.setSecondButton(
                    R.string.label_request_permission_cancel,
                    PermissionRequestDismissListener(it)
                )
            }.show()
        }
        return false
    }

    //授权结果
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        // Only the location request code is handled here: its result is logged and scanned for a
        // denial, and every other code goes to super.
        when (requestCode) {
            REQUEST_PERMISSION_LOCATION -> {
                Log.d(
                    "MapActivity",
                    "permissions > ${Arrays.toString(permissions)} , grantResults > ${Arrays.toString(
                        grantResults
                    )}"
                )
                // Becomes false at the first denied entry; an empty grantResults array leaves it
                // true.
                var granted = true
                for (grantResult in grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        granted = false
                        break
                    }
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

}
