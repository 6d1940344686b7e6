/*
 * Hosts the app's four-tab shell. A radio group chooses which of the home, travel, property or
 * user fragments fills the content area, and each real tab change builds a fresh fragment that
 * becomes `content`. Startup sets up preferences, data storage, three Retrofit services and
 * several dialogs, then runs a one-shot AMap location lookup. The server resolves that fix to a
 * city, which is saved and followed by requests for home data and recommended hotels. Each
 * Retrofit callback is an inner class that writes its result into shared fields such as homeData,
 * trips, splashs and currentCity. It pushes the result into `content` only when that is the
 * matching fragment type, so a response that arrives after a tab switch is stored but not shown.
 */
package com.lorrelix.homeinn.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.widget.RadioButton
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.tencent.bugly.beta.Beta
import com.umeng.message.PushAgent
import com.umeng.socialize.UMShareAPI
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.UrlRouter
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.api.InitAPIService
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.data.PreferenceManager
import com.lorrelix.homeinn.db.CityHelper
import com.lorrelix.homeinn.dialog.BirthdayDialog
import com.lorrelix.homeinn.dialog.CtfDialog
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.TicketDialog
import com.lorrelix.homeinn.dialog.UpdateDialog
import com.lorrelix.homeinn.dialog.UpgradeDialog
import com.lorrelix.homeinn.dialog.WelcomeDialog
import com.lorrelix.homeinn.drawable.TabDrawable
import com.lorrelix.homeinn.fragment.HomeFragment
import com.lorrelix.homeinn.fragment.PropertyFragment
import com.lorrelix.homeinn.fragment.TravelFragment
import com.lorrelix.homeinn.fragment.UserFragment
import com.lorrelix.homeinn.util.ActivityHelper
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Banner
import com.lorrelix.homeinn.model.Brand
import com.lorrelix.homeinn.model.City3
import com.lorrelix.homeinn.model.FavoriteHotel
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.model.LoginData
import com.lorrelix.homeinn.model.Splash
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.util.CityRepository
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.util.location.LocationInfo
import kotlinx.android.synthetic.main.activity_main.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

class MainActivity : BaseActivity() {

    private lateinit var mFragmentManager: FragmentManager
    /**
     * The fragment now in the content area. Callbacks test its type before updating it, and
     * switchFragment replaces it with a new instance on every real tab change, so a reference held
     * from before a switch points at a fragment that is no longer shown.
     */
    private lateinit var content: Fragment
    /**
     * Set only by loadFestivalProgress from the init config. It keeps this default when the config
     * has no non-empty recommended activities, and any value other than "on_start" or "everyday"
     * shows no banner.
     */
    private var bannerRule: String = "everyday"
    private var banners: Array<Banner> = arrayOf()
    private var pendingBanner:Banner? = null

    /**
     * A new client is built by every requestLocation call that starts a lookup. location holds the
     * last successful fix so LocationCallback can build the saved LocationInfo from it once the
     * server answers.
     */
    private var locationClient: AMapLocationClient? = null
    private var location: AMapLocation? = null
    /**
     * isLocating is true from the start of a lookup until the listener fails or LocationCallback
     * finishes. isLocated is set once a city has been settled, and both are passed to
     * HomeFragment.setLocationState.
     */
    var isLocating = false
    var isLocated = false
    /**
     * The search fields are public and filled from onNewIntent extras, so they keep the values of
     * the last intent until another one arrives.
     */
    var isPoiSearch = false
    var searchLat = 0.0
    var searchLng = 0.0
    var searchKey: String? = null

    var homeData: JsonObject? = null
    private var fromNewIntent = false
    /**
     * -1 means no tab has been switched to yet. onResume uses that to check the home button, and
     * switchFragment compares against this id to skip rebuilding the same tab.
     */
    private var currentFragmentId = -1
    /**
     * The same value is the fallback in onNewIntent when the intent has no search_type extra.
     */
    var searchType = 4194560
    var selBrands: HashMap<String, Brand> = hashMapOf()
    /**
     * Seconds left in the location countdown. CountdownHandler lowers it by one per 1000 ms
     * message, so 20 gives about twenty seconds, and both the listener and the handler reset it to
     * 20.
     */
    var searchTime = 20

    var user: UserInfo? = null
    var tag: LoginData? = null

    var hotelType = 0

    /**
     * Filled by HomeDataCallback, which uses an empty JsonObject when the server sends none. The
     * birthday dialog's click handler and the upgrade dialog's dismiss listener read it.
     */
    var birthdayInfo: JsonObject? = null
    /**
     * Read once in LocationCallback.onResponse to show a location welcome, then cleared so it is
     * not shown again.
     */
    var locationShow: ApiResponse.LocationCity? = null

    /**
     * Time of the back press that last showed the exit toast. onBackPressed compares against it
     * with a 2000 ms window.
     */
    private var currentBackPressedTime = 0L

    private lateinit var initApi: InitAPIService
    private lateinit var userApi: UserAPIService
    private lateinit var hotelApi: HotelAPIService
    private lateinit var updateDialog: UpdateDialog
    private lateinit var newVersionDialog: UpdateDialog
    private lateinit var welcomeDialog: WelcomeDialog
    private lateinit var ticketDialog: TicketDialog
    private lateinit var levelUpgradeDialog: UpgradeDialog
    private lateinit var birthdayDialog: BirthdayDialog
    private lateinit var ctfDialog: CtfDialog
    private lateinit var preferenceManager: PreferenceManager
    private lateinit var dataManager: DataManager
    private lateinit var toast: HomeInnToastDialog
    private var database: CityHelper? = null

    /**
     * Built during construction with no explicit looper, so it posts to the thread that creates
     * the activity, the main thread.
     */
    private val handler = CountdownHandler()
    private val recHotelsCallback = RecHotelsCallback()
    /**
     * Kept so requestRecHotels can cancel the previous recommended-hotels request before it starts
     * a new one.
     */
    private var recHotelsCall: Call<ApiResponse<Array<Banner>>>? = null
    private val locationCallback = LocationCallback()
    private val homeDataCallback = HomeDataCallback()
    private val favoriteCallback = FavoriteCallback()
    private val tripsCallback = TripsCallback()
    private val splashCallback = SplashCallback()
    private val tripNotificationCallback = TripNotificationCallback()
    private val ticketCallback = TicketCallback()
    private val sendTicketCallback = SendTicketCallback()

    /**
     * Handles the single fix produced by the once-location option. A fix is forwarded to the
     * server only while isLocating is still true. An error code or null location clears the state,
     * saves an empty LocationInfo and tells HomeFragment that locating has stopped.
     */
    private val locationListener: AMapLocationListener = AMapLocationListener { location ->
        handler.removeMessages(LOCATION_TIMEOUT_MSG)
        searchTime = 20
        if (location != null && location.errorCode == 0) {
            if (isLocating) {
                this.location = location
                // Province and city each fall back to the other when null. For example, a fix with
                // province null and city set sends the city value as both of the first two
                // arguments.
                initApi.getLocation(
                    if (location.province != null) location.province else location.city,
                    if (location.city != null) location.city else location.province,
                    location.district,
                    location.latitude,
                    location.longitude
                ).enqueue(locationCallback)
            }
        } else {
            isLocating = false
            isLocated = false
            this.location = null
            dataManager.saveLocationInfo(LocationInfo())
            (content as? HomeFragment)?.apply {
                setLocationState(isLocating, isLocated)
            }
        }
        // Runs on both branches, so the client is stopped after every callback, and
        // requestLocation must build a new one for the next lookup.
        locationClient!!.stopLocation()
    }

    /**
     * Filled once in onCreate and reused by setTravelTab, so the rebuilt travel tab drawable uses
     * the same metrics as the first one.
     */
    private val displayMetrics: DisplayMetrics = DisplayMetrics()
    var selfSplash = ""
    var sortOp = false

    var trips: JsonObject? = null

    var currentCity: City3? = null
    var splashs: Array<Splash>? = null
    var isFullScreen = false
    /**
     * Set when the location welcome dialog is shown. loadFestivalProgress then shows no banners
     * for the rest of this activity's life.
     */
    private var welcomeShown = false

    /**
     * Limits the banner dialog to one showing per activity instance, whatever the rule.
     */
    private var bannerShown = false

    var isFirstLogin = false

    /**
     * The order matters. The preference and data managers come first because push setup, the API
     * factory and the dialogs read them. setContentView must run before the synthetic tab views
     * are touched. The tab listener is attached before the initial check, so that check fires the
     * listener and places the first fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        ActivityHelper.setup(this)
        preferenceManager = PreferenceManager(this)
        dataManager = DataManager(this)

        val instance = PushAgent.getInstance(this)
        // The stored push preference is applied again on every create, so a choice saved elsewhere
        // takes effect at the next launch.
        if (preferenceManager.isPushEnabled()) {
            instance.enable(null)
        } else {
            instance.disable(null)
        }
        setContentView(R.layout.activity_main)
        database = CityHelper.getInstance(this)

        initApi = ApiFactory.create(InitAPIService::class.java, dataManager)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        hotelApi = ApiFactory.create(HotelAPIService::class.java, dataManager)

        updateDialog = UpdateDialog(this)
        newVersionDialog = UpdateDialog(this)

        // The click handler opens the member level page. The account_level query value comes from
        // the stored user, or is empty when no user is stored.
        levelUpgradeDialog = UpgradeDialog(this) {
            Analytics.track(
                "Dialogbox",
                mapOf("type" to "会员升级弹屏")
            )
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("web_title", getString(R.string.title_member_info))
            intent.putExtra("show_more", false)
            intent.putExtra(
                "url_data",
                "${ApiFactory.baseUrl()}users/v6_member_level_explain_new?account_level=${dataManager.getUser()?.account_level
                    ?: ""}&client_info=mobile"
            )
            startActivity(intent)
        }
        // Shows the birthday dialog after the upgrade dialog closes, so the two never overlap.
        // birthdayDialog is assigned a few lines below, which works because this listener only
        // runs after onCreate has returned.
        levelUpgradeDialog.setOnDismissListener {
            var img = ""
            birthdayInfo?.apply {
                if (has("image")) {
                    img = get("image")?.asString ?: ""
                }
            }
            // Skips the dialog when birthdayInfo has no image or the upgrade dialog is showing
            // again.
            if (img.isNotEmpty() && !levelUpgradeDialog.isShowing) {
                birthdayDialog.setImage(img).show()
            }
        }

        birthdayDialog = BirthdayDialog(this) {
            val url = birthdayInfo?.get("android_url")?.asString ?: ""
            UrlRouter.open(this, url)
        }

        // Each tab gets its own TabDrawable built from these metrics and a per-tab number.
        // setTravelTab rebuilds the travel one with the same number.
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        main_tab_home.background = TabDrawable(this, displayMetrics, 272)
        main_tab_travel.background = TabDrawable(this, displayMetrics, 276)
        main_tab_property.background = TabDrawable(this, displayMetrics, 281)
        main_tab_user.background = TabDrawable(this, displayMetrics, 288)

        welcomeDialog = WelcomeDialog(this)

        ticketDialog = TicketDialog(this)

        toast = HomeInnToastDialog(this)

        // Favorites are fetched once per create. FavoriteCallback stores them and onDestroy clears
        // them.
        userApi.getFavoriteHotels(dataManager.getAuthToken(), 0).enqueue(favoriteCallback)

        val progressDialog = HomeInnProgressDialog(this)
        // The CTF dialog shares the activity's toast and API service and cannot be dismissed by
        // touching outside it.
        ctfDialog = CtfDialog(this, toast = toast, progressDialog = progressDialog, userApi = userApi)
            .cancelOutside(false)

        mFragmentManager = supportFragmentManager

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)

        // Fires only when the checked button changes. Re-checking the current button does nothing,
        // so a rebuild of the current tab has to go through changeFragment or a forced
        // switchFragment.
        main_tab.setOnCheckedChangeListener { _, checkId ->
            when (checkId) {
                R.id.main_tab_home -> {
                    Analytics.track("main_tab")
                    Analytics.track("syliuView")
                }
                R.id.main_tab_user -> Analytics.track("user_tab")
                R.id.main_tab_property -> Analytics.track("asset_tab")
                R.id.main_tab_travel -> Analytics.track("travl_tab")
            }
            switchFragment(checkId, false)
        }

        // Gives switchFragment's fallback branch an instance to keep for ids that are not tabs,
        // because reading an unset lateinit would throw.
        content = HomeFragment()

        // The frag_type extra picks which radio button to check. When no view has that id, the
        // home button is used, and the check fires the listener above.
        var checkId: Int = R.id.main_tab_home
        (findViewById<RadioButton>(intent.getIntExtra("frag_type", R.id.main_tab_home)) ?: main_tab_home).isChecked =
            true
        // A router intent can name a tab in any letter case. An unknown name leaves checkId at
        // home. The switch is not forced, so it only consumes the pending extras when that tab is
        // already shown.
        if (intent.hasExtra(
                "from_router"
            ) && intent.getBooleanExtra("from_router", false) && intent.hasExtra("target")
        ) {
            when (intent.getStringExtra("target").toLowerCase()) {
                "home" -> checkId = R.id.main_tab_home
                "property" -> checkId = R.id.main_tab_property
                "user" -> checkId = R.id.main_tab_user
                "travel" -> checkId = R.id.main_tab_travel
            }
            switchFragment(checkId, false)
        }

        // The permission prompt appears at most once across launches. The second check inside
        // requestLocation then returns without asking again, and the lookup starts immediately
        // either way.
        checkLocationPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        requestLocation()

        Beta.checkUpgrade(false, false)
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Used when the activity is brought back with a new intent. The frag_type extra either closes
     * the app, selects home for -1, or checks the radio button with that id, which must exist in
     * the layout.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val fragType = intent.getIntExtra("frag_type", R.id.main_tab_home)
        if (fragType == R.id.exit_app) {
            finish()
            return
        } else if (fragType == -1) {
            findViewById<RadioButton>(R.id.main_tab_home).isChecked = true
        } else {
            findViewById<RadioButton>(fragType).isChecked = true
        }
        // Stores the search parameters from the intent on the activity, where the public fields
        // expose them. Missing extras reset them to null, 0.0, false and the default search type.
        fromNewIntent = true
        searchKey = intent.getStringExtra("search_key")
        searchLat = intent.getDoubleExtra("lat", 0.0)
        searchLng = intent.getDoubleExtra("lng", 0.0)
        isPoiSearch = intent.getBooleanExtra("is_poi_search", false)
        searchType = intent.getIntExtra("search_type", 4194560)
        if (intent.getBooleanExtra("is_show_dialog", false)) {
            requestTicketDialog()
        }
        if (intent.getBooleanExtra("index_page_popup_on", false)) {
            // The post-payment popup needs the home tab to be showing and banners already loaded
            // by loadFestivalProgress. Otherwise nothing is shown.
            if (content is HomeFragment && banners.isNotEmpty()) {
                welcomeDialog.setBanners(banners, "支付完成").show()
            }
        }
    }

    /**
     * Clears the data manager and the saved favorites, so the next create starts from empty
     * storage and fetches favorites again.
     */
    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
        dataManager.clear()
        dataManager.saveFavorites(null)
    }

    /**
     * Runs on every return to the activity. It may offer an update, restores the current city and
     * tab, and reloads the stored user.
     */
    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name);
        super.onResume()
        val versionInfo = preferenceManager.getVersionInfo()
        // For example, a stored version id 5 with ignored id 3 shows the dialog, and either button
        // then stores 5 so later resumes skip it. With no stored version the url check fails and
        // nothing is shown.
        if (versionInfo?.id != preferenceManager.getIgnoredVersionId()) {
            if (!versionInfo?.android_url.isNullOrEmpty()) {
                newVersionDialog.setTitles(versionInfo?.title ?: "")
                    .setContent(versionInfo?.content ?: "")
                    .setFirstButton(R.string.label_later, View.OnClickListener {
                        preferenceManager.setIgnoredVersionId(versionInfo?.id ?: 0)
                    })
                    .setSecondButton(R.string.label_download, View.OnClickListener {
                        preferenceManager.setIgnoredVersionId(versionInfo?.id ?: 0)
                        val intent = Intent(this@MainActivity, WebViewActivity::class.java)
                        intent.putExtra("url_data", versionInfo?.android_url ?: "")
                        intent.putExtra("web_title", getString(R.string.title_download))
                        startActivity(intent)
                    })
                // onResume can run while the dialog from an earlier resume is still open, so it is
                // only shown when not already visible.
                if (!newVersionDialog.isShowing) {
                    newVersionDialog.show()
                }
            }
        }

        // Used in memory only when no city is saved. It is not written back, so dataManager stays
        // empty until a location or city choice saves one.
        currentCity = dataManager.getCity() ?: City3().apply {
            name = "上海"
            code = "0210"
        }
        // Checking the button that is already checked fires no change, so the current fragment
        // normally survives a resume.
        if (currentFragmentId == -1) {
            findViewById<RadioButton>(R.id.main_tab_home)?.isChecked = true
        } else {
            findViewById<RadioButton>(currentFragmentId).isChecked = true
        }

        (content as? HomeFragment)?.apply {
            setCurrentCity(currentCity)
        }

        (content as? PropertyFragment)?.apply {
            switchFragment(R.id.main_tab_property, true)
        }

        // Reloaded before the forced rebuild of the user tab, so a login or logout stored in
        // dataManager while the activity was paused is picked up.
        user = dataManager.getUser()
        if (currentFragmentId == R.id.main_tab_user) {
            switchFragment(R.id.main_tab_user, true)
        }

        NBSAppInstrumentation.activityResumeEndIns();
    }

    /**
     * Public tab switch. A different tab goes through the radio button so its check state and
     * analytics stay in step. The current tab is rebuilt with force instead, since re-checking it
     * would fire no listener.
     */
    fun changeFragment(id: Int) {
        if (currentFragmentId != id) {
            findViewById<RadioButton>(id).isChecked = true
        } else {
            switchFragment(id, true)
        }
    }

    /**
     * Replaces the content fragment when the tab changes or force is set. The extra handling below
     * runs on every call, even when nothing was replaced.
     */
    private fun switchFragment(checkId: Int, force: Boolean) {
        if (currentFragmentId != checkId || force) {
            // A new fragment instance is made on each switch, so fragment state is not kept
            // between tab visits. An unknown id keeps the current content and re-commits it.
            content = when (checkId) {
                R.id.main_tab_home -> HomeFragment()
                R.id.main_tab_property -> PropertyFragment()
                R.id.main_tab_travel -> TravelFragment()
                R.id.main_tab_user -> UserFragment()
                else -> content
            }
            currentFragmentId = checkId
            // Callbacks can call this after the activity has saved its state. A plain commit would
            // throw there, so the transaction is allowed to be lost instead.
            mFragmentManager.beginTransaction().replace(R.id.main_fragment_content, content)
                .commitAllowingStateLoss()
        }
        // Removed on every call, so only the first switch after the intent arrives can see it.
        intent.removeExtra("to_act")
        // push_url is removed from the intent once read, so it is opened only once.
        if (intent.hasExtra("push_url")) {
            val url = intent.getStringExtra("push_url")
            intent.removeExtra("push_url")
            UrlRouter.open(this, url)
        }
    }

    /**
     * Starts a single high-accuracy lookup with address data unless one is already running. The
     * result arrives in locationListener and then in LocationCallback.
     */
    fun requestLocation() {
        checkLocationPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        // This guard keeps a second client from starting while a lookup is in flight. isLocating
        // is cleared on listener failure or when LocationCallback finishes.
        if (!isLocating) {
            isLocating = true
            locationClient = AMapLocationClient(applicationContext)
            val locationOption = AMapLocationClientOption()
            locationOption.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            locationOption.isNeedAddress = true
            // A once-location request delivers a single fix, after which the listener stops the
            // client. Mock locations are rejected.
            locationOption.isOnceLocation = true
            locationOption.isMockEnable = false
            locationOption.isGpsFirst = false
            // GPS-first is off, so this 3000 ms GPS wait does not apply to the lookup.
            locationOption.gpsFirstTimeout = 3000
            locationClient!!.setLocationListener(locationListener)
            locationClient!!.setLocationOption(locationOption)
            locationClient!!.startLocation()
            (content as? HomeFragment)?.apply {
                // HomeFragment receives the in-progress state right away, before any fix arrives.
                setLocationState(isLocating, isLocated)
            }
        }
    }

    /**
     * Sends the current city's code, or "0" when no city is set yet. The answer goes to
     * HomeDataCallback.
     */
    fun requestHomeData() {
        initApi.getHomeData(dataManager.getAuthToken(), currentCity?.code ?: "0").enqueue(homeDataCallback)
    }

    /**
     * Builds the request from the logged-in user, the current city and the last saved location.
     * The auth fields are added only when user is set.
     */
    fun requestRecHotels() {
        val params = hashMapOf<String, String>()
        user?.apply {
            params["auth_token"] = user?.auth_token ?: ""
            params["tags"] = user?.tags ?: ""
        }
        params["city_code"] = currentCity?.code ?: "0020"
        val loca = dataManager.getLocationInfo()
        // Coordinates are sent only when above zero. For example, a saved lat 31.23 is sent as
        // "31.23", while null, 0.0 or any other value not above zero is sent as an empty string.
        params["lat"] = if ((loca?.lat ?: 0.0) > 0.0) loca?.lat.toString() else ""
        params["lng"] = if ((loca?.lng ?: 0.0) > 0.0) loca?.lng.toString() else ""
        // A newer request (another city chosen, or the located one) replaces the one still on its way, whose late
        // answer would otherwise show the old city's hotels over the new ones.
        recHotelsCall?.cancel()
        recHotelsCall = hotelApi.getRecommendHotels(params).apply { enqueue(recHotelsCallback) }
    }

    /**
     * The page number is passed through unchanged. TripsCallback stores the result in trips and
     * hands it to TravelFragment if that tab is showing.
     */
    fun requestTrip(page: Int) {
        initApi.getTrip(dataManager.getAuthToken(), "", page).enqueue(tripsCallback)
    }

    fun requestTripNotification() {
        initApi.getTripNotification(dataManager.getAuthToken()).enqueue(tripNotificationCallback)
    }

    /**
     * Skipped when there is no auth token. A successful answer needs a "checked" key. HomeFragment
     * also reads pending_tasks_num and show_num_service_name, while PropertyFragment uses only the
     * checked flag.
     */
    fun requestCheckinStatus() {
        if (dataManager.getAuthToken().isNotEmpty()) {
            userApi.checkInStatus(dataManager.getAuthToken()).enqueue(object : Callback<ApiResponse<JsonObject>> {
                override fun onFailure(call: Call<ApiResponse<JsonObject>>, t: Throwable) {}
                override fun onResponse(call: Call<ApiResponse<JsonObject>>, response: Response<ApiResponse<JsonObject>>) {
                    if (response.isSuccessful) {
                        val data = response.body()?.data
                        if (data != null && data.has("checked")) {
                            when (content) {
                                is HomeFragment -> (content as HomeFragment).setCheckInStatus(
                                    data.get("checked").asBoolean,
                                    data.get("pending_tasks_num").asInt,
                                    data.get("show_num_service_name").asString
                                )
                                is PropertyFragment -> (content as PropertyFragment).setCheckInStatus(data.get("checked").asBoolean)
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * The result goes to SplashCallback, which decides between the full-screen and the ordinary
     * splash list.
     */
    fun requestSplash(code: String) {
        initApi.getTopEvent(code).enqueue(splashCallback)
    }

    /**
     * The answer goes to TicketCallback, which shows the ticket dialog only when the response
     * carries an image and both texts.
     */
    fun requestTicketDialog() {
        userApi.getSendTicket(dataManager.getAuthToken()).enqueue(ticketCallback)
    }

    /**
     * Shows the recommended activity banners according to the configured rule
     * ("on_start" once per launch, "everyday" once per day).
     */
    private fun loadFestivalProgress() {
        // Reads the init config saved in preferences. The activities array is parsed with Gson
        // into Banner objects.
        val data = PreferenceManager(this).getInitConfig()
        // bannerRule and banners change only when the config has a non-empty
        // recommended_activities object. Otherwise the values from an earlier call, or the
        // defaults, stay in place.
        if (data.has("recommended_activities") && data.getAsJsonObject("recommended_activities").keySet().isNotEmpty()) {
            val recActs = data.getAsJsonObject("recommended_activities")
            if (recActs.has("rule")) {
                bannerRule = recActs["rule"].asString
            }
            banners = Gson().fromJson(recActs["activities"], Array<Banner>::class.java)
        }
        // Nothing is shown once the location welcome has appeared or when there are no banners.
        if (!welcomeShown && banners.isNotEmpty()) {
            when (bannerRule) {
                "on_start" -> {
                    if (!bannerShown) {
                        welcomeDialog.setBanners(banners).show()
                        pendingBanner = null
                        bannerShown = true
                    }
                }
                "everyday" -> {
                    // The day is formatted as a year-month-day string in a fixed locale, so the
                    // comparison with the stored string does not depend on the device locale.
                    val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
                    if ((preferenceManager.getBannerDate() ?: "") != today) {
                        // The date is stored before the bannerShown check, so the day counts as
                        // used even when this activity has already shown its banners.
                        preferenceManager.setBannerDate(today)
                        if (!bannerShown) {
                            welcomeDialog.setBanners(banners, "首页").show()
                            pendingBanner = null
                            bannerShown = true
                        }
                    }
                }
            }
        }
    }

    /**
     * Does not call super, so the first press never leaves the activity. A press more than 2000 ms
     * after the last recorded one shows a 2000 ms toast and records the time. The toast's callback
     * finishes the activity only if exitPending is still set and fewer than 2000 ms have passed
     * since that recorded press.
     */
    override fun onBackPressed() {
        if (System.currentTimeMillis() - currentBackPressedTime > 2000) {
            exitPending = true
            toast.setCanceledOnTouchOutside(false)
            toast.show("再按一次退出示例旅居", 2000) {
                if (exitPending && System.currentTimeMillis() - currentBackPressedTime < 2000) {
                    finish()
                } else {
                    exitPending = false
                }
            }
            currentBackPressedTime = System.currentTimeMillis()
        }
    }

    /**
     * Returns true only when the permission has never been asked about and is already granted.
     * Otherwise it returns false, including when it was granted after an earlier prompt. A missing
     * grant triggers the one-time request and marks the preference as asked.
     */
    private fun checkLocationPermission(permission: String): Boolean {
        if (!preferenceManager.isLocationPermissionAsked()) {
            when (permission) {
                Manifest.permission.ACCESS_FINE_LOCATION -> {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // This request code must match the 691 branch in
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 691)
                        preferenceManager.setLocationPermissionAsked()
                    } else {
                        return true
                    }
                }
                else -> {
                }
            }
        }
        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // Called whatever the user chose. It starts a new lookup only if none is still in
            // progress.
            691 -> requestLocation()
            // Opens the QR scanner only when every result in grantResults is granted.
            692 -> {
                var allow = true
                grantResults.forEach {
                    if (it != PackageManager.PERMISSION_GRANTED) {
                        allow = false
                        return@forEach
                    }
                }
                if (allow) {
                    startActivity(Intent(this, QRCodeScanActivity::class.java))
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Request code 2020 with RESULT_OK and data records isFirstLogin from the isFirst extra and
     * may ask for the ticket dialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 2020 && resultCode == Activity.RESULT_OK && data != null) {
            isFirstLogin = data.getBooleanExtra("isFirst", false)
            if (data.getBooleanExtra("is_show_dialog", false)) {
                requestTicketDialog()
            }
        }
        // Every result is also passed to the share SDK, which needs it to finish share or login
        // flows started from this activity.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Needs a logged-in user. On result_code 0 the data goes to HomeFragment or PropertyFragment,
     * whichever is showing, and failures are ignored.
     */
    fun queryExpScore() {
        if (user != null) {
            userApi.queryWillExpScore(hashMapOf("auth_token" to user!!.auth_token)).enqueue(object : Callback<ApiResponse<JsonObject>> {
                override fun onResponse(call: Call<ApiResponse<JsonObject>>, response: Response<ApiResponse<JsonObject>>) {
                    if (response.isSuccessful) {
                        val data = response.body()
                        if (data != null && data.result_code == 0) {
                            when (content) {
                                is HomeFragment -> (content as HomeFragment).setExpScore(data.data)
                                is PropertyFragment -> (content as PropertyFragment).setExpScore(data.data)
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<ApiResponse<JsonObject>>, t: Throwable) {}
            })
        }
    }

    /**
     * Inner class so it can read and reset the activity's location fields. Each
     * LOCATION_TIMEOUT_MSG counts one second off searchTime.
     */
    @SuppressLint("HandlerLeak")
    private inner class CountdownHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                LOCATION_TIMEOUT_MSG -> {
                    // Re-posts itself every 1000 ms until searchTime reaches zero. At zero the
                    // counter is reset to 20 and HomeFragment may be updated.
                    if (searchTime > 0) {
                        searchTime--
                        sendEmptyMessageDelayed(LOCATION_TIMEOUT_MSG, 1000)
                    } else {
                        removeMessages(LOCATION_TIMEOUT_MSG)
                        searchTime = 20
                        if (!isLocating) {
                            isLocating = false
                            (content as? HomeFragment)?.apply {
                                setLocationState(isLocating, isLocated)
                            }
                        }
                    }
                }
                else -> {
                }
            }
        }
    }


    /**
     * Turns the server's city answer and the saved fix into a stored LocationInfo and current
     * city. It then refreshes the home data and, when HomeFragment is showing, its city, location
     * state and hotels.
     */
    private inner class LocationCallback : Callback<ApiResponse<ApiResponse.LocationCity>> {
        override fun onResponse(call: Call<ApiResponse<ApiResponse.LocationCity>>, response: Response<ApiResponse<ApiResponse.LocationCity>>) {
            // Empty when the body or data is missing, which skips the code lookup and leads to the
            // name lookup below.
            val locationCityCode = response.body()?.data?.code ?: ""
            var city3: City3? = null
            if (locationCityCode.isNotEmpty()) {
                city3 = CityRepository.findByCode(this@MainActivity, locationCityCode)
            }
            isLocating = false
            val locationInfo = LocationInfo()
            // The address fields come from the fix only when it had no error. Otherwise
            // LocationInfo keeps its defaults, and its empty city skips the name lookup.
            location?.apply {
                if (errorCode == 0) {
                    locationInfo.city = city
                    locationInfo.district = district
                    locationInfo.street = street
                    locationInfo.lat = latitude
                    locationInfo.lng = longitude
                    locationInfo.address = "$province$city$district$street$streetNum"
                    locationInfo.poi = poiName
                }
            }
            // Falls back to finding the city by the name from the fix when the server code gave no
            // match.
            if (city3 == null && locationInfo.city.isNotEmpty()) {
                city3 = CityRepository.findByName(this@MainActivity, location?.city ?: "")
            }
            // Set even when no known city was found, because a city is synthesized below in that
            // case.
            isLocated = true
            city3?.apply {
                locationInfo.name = name
                locationInfo.code = code
            } ?: apply {
                city3 = City3()
                city3?.apply {
                    name = locationInfo.city
                    code = "0"
                    gaode_lng = locationInfo.lng
                    gaode_lat = locationInfo.lat
                }
                locationInfo.name = locationInfo.city
                locationInfo.code = "0"
            }
            dataManager.saveLocationInfo(locationInfo)
            dataManager.saveCity(city3)
            currentCity = city3
            // Shown at most once, since locationShow is cleared. welcomeShown then stops
            // loadFestivalProgress from showing banners.
            if (!locationShow?.greeting.isNullOrEmpty() && !locationShow?.image.isNullOrEmpty()) {
                welcomeShown = true
                welcomeDialog.setLocationWelcome(locationShow!!.image).show()
                locationShow = null
            }

            requestHomeData()
            (content as? HomeFragment)?.apply {
                setLocationState(isLocating, isLocated)
                setCurrentCity(city3)
                requestHomeData()
                requestRecHotels()
            }
        }

        /**
         * Without a server answer only the name from the fix can identify the city. isLocated
         * becomes true only when that lookup finds a known city.
         */
        override fun onFailure(call: Call<ApiResponse<ApiResponse.LocationCity>>, t: Throwable) {
            isLocating = false
            val locationInfo = LocationInfo()
            var city3: City3? = null
            location?.apply {
                if (errorCode == 0) {
                    locationInfo.city = city
                    locationInfo.district = district
                    locationInfo.street = street
                    locationInfo.lat = latitude
                    locationInfo.lng = longitude
                    locationInfo.address = "$province$city$district$street$streetNum"
                    locationInfo.poi = poiName
                }
            }
            if (locationInfo.city.isNotEmpty()) {
                city3 = CityRepository.findByName(this@MainActivity, location?.city ?: "")
            }
            city3?.apply {
                locationInfo.name = name
                locationInfo.code = code
                isLocated = true
            } ?: apply {
                city3 = City3()
                city3?.apply {
                    name = locationInfo.city
                    code = "0"
                    gaode_lng = locationInfo.lng
                    gaode_lat = locationInfo.lat
                }
                locationInfo.name = locationInfo.city
                locationInfo.code = "0"
            }
            dataManager.saveLocationInfo(locationInfo)
            if (city3 == null) {
                city3 = CityRepository.findByCode(this@MainActivity, "0210")
            }
            dataManager.saveCity(city3)
            currentCity = city3
            (content as? HomeFragment)?.apply {
                setLocationState(isLocating, isLocated)
                setCurrentCity(city3)
                requestHomeData()
                requestRecHotels()
            }
        }
    }

    /**
     * A successful answer needs HTTP success, result_code 0 and non-null data. It updates homeData
     * and the birthday info and may show the upgrade or birthday dialog before refreshing
     * HomeFragment.
     */
    private inner class HomeDataCallback : Callback<ApiResponse<JsonObject>> {
        override fun onResponse(call: Call<ApiResponse<JsonObject>>, response: Response<ApiResponse<JsonObject>>) {
            if (response.isSuccessful && response.body()?.result_code == 0 && response.body()?.data != null) {
                homeData = response.body()?.data
                homeData?.apply {
                    // A non-empty level_change_info shows the upgrade dialog with its image. The
                    // birthday dialog then waits for this dialog's dismiss listener.
                    if (has("level_change_info") && getAsJsonObject("level_change_info").keySet().isNotEmpty()) {
                        val image = getAsJsonObject("level_change_info").get("image").asString
                        levelUpgradeDialog.setUpgradeImage(image).show()
                    }
                    // An empty JsonObject is stored when no birthday info is sent, so the image
                    // checks find nothing instead of reading stale data.
                    birthdayInfo = if (has("birthday_info") && getAsJsonObject("birthday_info").keySet().isNotEmpty()) {
                        getAsJsonObject("birthday_info")
                    } else {
                        JsonObject()
                    }
                    var img = ""
                    birthdayInfo?.apply {
                        if (has("image")) {
                            img = get("image")?.asString ?: ""
                        }
                    }
                    if (img.isNotEmpty() && !levelUpgradeDialog.isShowing) {
                        birthdayDialog.setImage(img).show()
                    }
                }
                // Banners are considered only when HomeFragment is showing and no birthday dialog
                // is open, so the banner dialog does not cover it.
                when (content) {
                    is HomeFragment -> {
                        (content as HomeFragment).refreshHomeData(response.body()?.data!!)
                        if (!birthdayDialog.isShowing) {
                            loadFestivalProgress()
                        }
                    }
                }
            } else {
                // On an error response the home refresh indicator is stopped and banners are still
                // considered.
                when (content) {
                    is HomeFragment -> {
                        (content as HomeFragment).stopRefreshing()
                        if (!birthdayDialog.isShowing) {
                            loadFestivalProgress()
                        }
                    }
                    else -> {
                    }
                }
            }
        }

        /**
         * A network failure is logged and stops the home refresh indicator. No banners are
         * considered on this path.
         */
        override fun onFailure(call: Call<ApiResponse<JsonObject>>, t: Throwable) {
            Utils.logError(t.toString())
            when (content) {
                is HomeFragment -> (content as HomeFragment).stopRefreshing()
                else -> {
                }
            }
        }

    }

    /**
     * Only result_code 0 hands hotels to HomeFragment. Retrofit reports a call cancelled by
     * requestRecHotels through onFailure, which is empty, so a cancelled request changes nothing
     * on screen.
     */
    private inner class RecHotelsCallback : Callback<ApiResponse<Array<Banner>>> {
        override fun onResponse(call: Call<ApiResponse<Array<Banner>>>, response: Response<ApiResponse<Array<Banner>>>) {
            if (response.body()?.result_code == 0) {
                (content as? HomeFragment)?.apply {
                    setHotels(response.body()?.data)
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<Array<Banner>>>, t: Throwable) {

        }

    }

    /**
     * A successful response stores the favorites, possibly null, and a failure leaves the stored
     * list as it was.
     */
    private inner class FavoriteCallback : Callback<ApiResponse<Array<FavoriteHotel>>> {
        override fun onResponse(call: Call<ApiResponse<Array<FavoriteHotel>>>, response: Response<ApiResponse<Array<FavoriteHotel>>>) {
            if (response.isSuccessful) {
                dataManager.saveFavorites(response.body()?.data)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Array<FavoriteHotel>>>, t: Throwable) {
        }

    }

    /**
     * A failed or empty response stores null. A network failure leaves trips at its last value, so
     * TravelFragment is given the last loaded trips or null.
     */
    private inner class TripsCallback : Callback<ApiResponse<JsonObject>> {
        override fun onResponse(call: Call<ApiResponse<JsonObject>>, response: Response<ApiResponse<JsonObject>>) {
            trips = if (response.isSuccessful && response.body()?.data != null) {
                response.body()?.data
            } else {
                null
            }
            (content as? TravelFragment)?.apply {
                onTravelLoaded(trips)
            }
        }

        override fun onFailure(call: Call<ApiResponse<JsonObject>>, t: Throwable) {
            (content as? TravelFragment)?.apply {
                onTravelLoaded(trips)
            }
        }

    }

    /**
     * Set when the exit toast is shown. The toast callback reads it to decide between finishing
     * and clearing the pending exit.
     */
    private var exitPending = false

    /**
     * A non-empty full_screen_data list replaces the ordinary list and marks the splashes as
     * full-screen. HomeFragment then gets setSplashes for full-screen lists and showSplashes
     * otherwise.
     */
    private inner class SplashCallback : Callback<ApiResponse<Array<Splash>>> {
        override fun onResponse(call: Call<ApiResponse<Array<Splash>>>, response: Response<ApiResponse<Array<Splash>>>) {
            if (response.isSuccessful) {
                splashs = response.body()?.data ?: arrayOf()
                val fullScreens = response.body()?.full_screen_data ?: arrayOf()
                if (fullScreens.isNotEmpty()) {
                    splashs = fullScreens
                    isFullScreen = true
                }
                (content as? HomeFragment)?.apply {
                    if (isFullScreen) {
                        setSplashes(splashs)
                    } else {
                        showSplashes(splashs)
                    }
                }
            }
        }

        /**
         * A failure clears the splashes, so HomeFragment is given an empty list.
         */
        override fun onFailure(call: Call<ApiResponse<Array<Splash>>>, t: Throwable) {
            splashs = arrayOf()
            isFullScreen = false
            (content as? HomeFragment)?.apply {
                if (isFullScreen) {
                    setSplashes(splashs)
                } else {
                    showSplashes(splashs)
                }
            }
        }

    }

    /**
     * The travel tab's marker reflects the server's notification flag. Any failed or empty answer
     * clears it.
     */
    private inner class TripNotificationCallback : Callback<ApiResponse<ApiResponse.TripNotification>> {
        override fun onResponse(call: Call<ApiResponse<ApiResponse.TripNotification>>, response: Response<ApiResponse<ApiResponse.TripNotification>>) {
            if (response.isSuccessful && response.body()?.data != null) {
                setTravelTab(response.body()?.data!!.notification)
            } else {
                setTravelTab(false)
            }
        }

        override fun onFailure(call: Call<ApiResponse<ApiResponse.TripNotification>>, t: Throwable) {
            setTravelTab(false)
        }
    }

    /**
     * The dialog needs an image and both button texts. The first button only closes it, and the
     * second claims the ticket and then closes it.
     */
    private inner class TicketCallback : Callback<ApiResponse<ApiResponse.SendTicket>> {
        override fun onResponse(call: Call<ApiResponse<ApiResponse.SendTicket>>, response: Response<ApiResponse<ApiResponse.SendTicket>>) {
            if (response.isSuccessful && response.body()?.data != null) {
                val data = response.body()?.data!!
                if (!data.image.isNullOrEmpty() && !data.text_left.isNullOrEmpty() && !data.text_right.isNullOrEmpty()) {
                    ticketDialog
                            .cancelOutside(false)
                            .setActivityTicket(data)
                            .setFirstButton(View.OnClickListener {
                                ticketDialog.dismiss()
                            })
                            .setSecondButton(View.OnClickListener {
                                // Needs user to be set with an auth token when the button is
                                // tapped. The claim result goes to SendTicketCallback.
                                userApi.postSendTicket(user?.auth_token!!).enqueue(sendTicketCallback)
                                ticketDialog.dismiss()
                            })
                            .show()
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<ApiResponse.SendTicket>>, t: Throwable) {
        }
    }

    /**
     * Shows the server's result text, or a fixed fallback message when the body has none. Failures
     * are silent.
     */
    private inner class SendTicketCallback : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
            toast.show(response.body()?.result ?: "领取出错")
        }

        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
        }
    }

    /**
     * Rebuilds the travel tab drawable with the same metrics and number as in onCreate, adding the
     * notification flag.
     */
    fun setTravelTab(notification: Boolean) {
        main_tab_travel.background = TabDrawable(this, displayMetrics, 276, notification)
    }

    /**
     * This and the lifecycle overrides below only wrap the super calls with the tracing agent's
     * begin, end and state hooks.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, javaClass.name);
        return super.onKeyDown(keyCode, event)
    }
    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name);
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns();
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name);
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns();
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name);
        super.onStop()
    }

    companion object {
        /**
         * The message "what" code that CountdownHandler reacts to and that the location listener
         * removes.
         */
        private const val LOCATION_TIMEOUT_MSG = 0x09000001
    }
}
