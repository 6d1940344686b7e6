/*
 * Drives the home screen: it binds a RecyclerView to a HomeAdapter, routes the adapter's click
 * callbacks to activity launches, dialogs and analytics events, and manages a sticky booking bar,
 * a floating marketing icon and a slide-out order-status panel. Home data first comes from the
 * preference cache in onViewReady. The hosting MainActivity then pushes fresh data in through
 * refreshHomeData and the other public setters, each of which forwards to the adapter. onResume
 * copies the stored user and login data onto MainActivity, refreshes the city, dates and splashes,
 * and asks the host to request new data. When a page opened with request code 0x110 returns, three
 * Retrofit callbacks run in a fixed order (user info, account, user tag), save each result and end
 * by asking the host for fresh home data.
 */
package com.lorrelix.homeinn.fragment

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.umeng.message.PushAgent
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.UrlChecks
import com.lorrelix.homeinn.openUrl
import com.lorrelix.homeinn.activity.ActDetailActivity
import com.lorrelix.homeinn.activity.CityChoiceActivity
import com.lorrelix.homeinn.activity.FeedbackTypeActivity
import com.lorrelix.homeinn.activity.HotelListActivity
import com.lorrelix.homeinn.activity.HotelRoomActivity
import com.lorrelix.homeinn.activity.LoginActivity
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.MoreServicesActivity
import com.lorrelix.homeinn.activity.TravelDetailActivity
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.adapter.HomeAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.data.PreferenceManager
import com.lorrelix.homeinn.dialog.DateChoiceDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.HourClickDialog
import com.lorrelix.homeinn.dialog.OptionsDialog
import com.lorrelix.homeinn.dialog.OrderStatusDialog
import com.lorrelix.homeinn.dialog.TellDialog
import com.lorrelix.homeinn.model.AccountInfo
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Banner
import com.lorrelix.homeinn.model.City3
import com.lorrelix.homeinn.model.HomeItem
import com.lorrelix.homeinn.model.LoginData
import com.lorrelix.homeinn.model.Splash
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.util.CalendarHelper
import com.lorrelix.homeinn.util.CityRepository
import com.lorrelix.homeinn.util.Utils

import java.io.Serializable
import java.util.Calendar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Lifecycle order matters: onCreate builds the dialogs, DataManager, the API service and the
 * adapter, and onViewReady then attaches that adapter to the list. None of the lateinit fields may
 * be touched before onCreate has run.
 */
class HomeFragment : BaseFragment() {
    private lateinit var toast: HomeInnToastDialog
    private lateinit var userApi: UserAPIService

    /**
     * Built once in onCreate. Every public setter reaches it through ?., so a call made before
     * onCreate is dropped without effect.
     */
    private var adapter: HomeAdapter? = null
    private lateinit var tellDialog: TellDialog
    private lateinit var options: OptionsDialog
    private lateinit var preferenceManager: PreferenceManager
    private lateinit var dataManager: DataManager
    /**
     * Re-read from DataManager each time a hotel list is opened. Together with userTag it decides
     * whether the fav_sort extra is sent.
     */
    private var user: UserInfo? = null

    private var userTag: LoginData? = null
    /**
     * Parsed from the "orders" array of the home JSON and assigned only when that array has at
     * least one entry. A later response with no orders hides the panel but leaves this value as it
     * was.
     */
    private var orders: Array<HomeItem>? = null

    /**
     * Overwritten from the adapter on every scroll event. It is compared with the bottom edge of
     * the first visible item to decide when the top booking bar appears.
     */
    private var headerHeight = 0
    private var firstVisiblePosition = 0
    /**
     * True while the order panel sits at translationX 0. False while the panel is pushed 299 dp to
     * the right and the count badge is shown in its place.
     */
    private var ordersExpanded = false

    /**
     * Captured from MainActivity's user when a 0x110 result comes back. All three chained
     * callbacks reuse it, and they write it into any response whose own token is empty, so the
     * saved records keep a token.
     */
    private var authToken = ""

    /**
     * First step of the chain started by the 0x110 branch of onActivityResult. On result_code 0
     * with data, it merges the returned user into the stored one, saves it, registers a push alias
     * and, if a token was captured, moves on to the account request. On codes 1043 or 1403 it
     * shows the server message, removes the alias, logs out and reloads home data. Every other
     * outcome, including a network failure, ends the chain without a reload.
     */
    private val loginCallback = object : Callback<ApiResponse<UserInfo>> {
        override fun onResponse(call: Call<ApiResponse<UserInfo>>, response: Response<ApiResponse<UserInfo>>) {
            if (response.isSuccessful) {
                if (response.body() != null && response.body()!!.result_code == 0) {
                    response.body()?.data?.run {
                        // Example: the captured authToken is "abc" and the response's auth_token
                        // is "". The response is patched to "abc", so the check below passes and
                        // the user is saved.
                        if (authToken.isNotEmpty() && auth_token.isEmpty()) {
                            auth_token = authToken
                        }
                        // A user is persisted only when it ends up with a token. When no token was
                        // captured, the alias is still registered but the chain stops after this
                        // block.
                        if (auth_token.isNotEmpty()) {
                            val userInfo = dataManager.currentUser()
                            val user = Utils.mergeUser(userInfo, this, 0)
                            dataManager.saveUser(user)
                            (activity as MainActivity?)?.user = user
                        }
                        // The PushAgent is fetched on the main thread, but addAlias runs on a new
                        // background thread. That thread reads the user back from DataManager, so
                        // it sees what saveUser just stored. Any exception is printed and
                        // swallowed, and the alias result callback ignores both of its arguments.
                        val pushAgent = PushAgent.getInstance(activity)
                        object : Thread() {
                            override fun run() {
                                try {
                                    dataManager.currentUser()?.run {
                                        pushAgent.addAlias(code, "homeinns") { _, _ -> }
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }
                        }.start()
                        // Continues the chain: the account numbers are requested next, then the
                        // user tag through userTagCallback and userInfoCallback.
                        if (authToken.isNotEmpty()) {
                            userApi.getUserNum(authToken).enqueue(userTagCallback)
                        }
                    } ?: run {
                        // Reached when result_code is 0 but data is null. The chain stops here
                        // after the toast.
                        toast.show(R.string.warning_user_generate_failed)
                    }
                } else {
                    // Only these two codes trigger the forced logout below. Any other non-zero
                    // code is ignored silently.
                    if (response.body()?.result_code == 1043 || response.body()?.result_code == 1403) {
                        toast.show(response.body()?.result)

                        // The user is captured on the main thread before logout runs, so the
                        // background thread still has its code for deleteAlias.
                        val pushAgent = PushAgent.getInstance(activity)
                        val user = dataManager.currentUser()
                        object : Thread() {
                            override fun run() {
                                try {
                                    user?.run {
                                        pushAgent.deleteAlias(code, "homeinns") { _, _ -> }
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }
                        }.start()

                        // activity!! throws if the fragment has been detached by the time the
                        // response arrives. After logout, the host's user is cleared and home data
                        // is requested again.
                        dataManager.logout(activity!!)
                        (activity as MainActivity?)?.user = null

                        (activity as MainActivity?)?.requestHomeData()
                    }
                }
            }
        }

        // Failures are dropped: there is no toast and no reload, and the rest of the chain never
        // runs.
        override fun onFailure(call: Call<ApiResponse<UserInfo>>, t: Throwable) {
        }

    }
    /**
     * Second step of the chain. It saves the account data only on result_code 0 with non-null
     * data. Whether the call succeeds, returns an error body or fails outright, it always goes on
     * to getUserTag, so this step cannot block the final home reload.
     */
    private val userTagCallback = object : Callback<ApiResponse<AccountInfo>> {
        override fun onResponse(call: Call<ApiResponse<AccountInfo>>, response: Response<ApiResponse<AccountInfo>>) {
            if (response.isSuccessful) {
                if (response.body() != null) {
                    if (response.body()!!.result_code == 0 && response.body()?.data != null) {
                        dataManager.saveAccount(response.body()?.data!!)
                    }
                }
            }

            userApi.getUserTag(authToken).enqueue(userInfoCallback)
        }

        override fun onFailure(call: Call<ApiResponse<AccountInfo>>, t: Throwable) {
            userApi.getUserTag(authToken).enqueue(userInfoCallback)
        }
    }
    /**
     * Last step of the chain. It saves the login data on result_code 0. On every outcome,
     * including a network failure, it asks MainActivity for fresh home data, which ends the chain.
     */
    private val userInfoCallback = object : Callback<ApiResponse<LoginData>> {
        override fun onFailure(call: Call<ApiResponse<LoginData>>, t: Throwable) {
            (activity as MainActivity?)?.requestHomeData()
        }

        override fun onResponse(call: Call<ApiResponse<LoginData>>, response: Response<ApiResponse<LoginData>>) {
            if (response.isSuccessful) {
                if (response.body() != null) {
                    if (response.body()!!.result_code == 0 && response.body()?.data != null) {
                        val data = response.body()?.data!!

                        // Applies the same token patch as loginCallback: a response without its
                        // own token is saved with the token captured in onActivityResult.
                        if (authToken.isNotEmpty() && data.auth_token.isNullOrEmpty()) {
                            data.auth_token = authToken
                        }

                        dataManager.saveLoginData(data)
                    }
                }
            }
            (activity as MainActivity?)?.requestHomeData()
        }
    }

    /**
     * Forwards a partial JSON update to the adapter. The update is dropped if it arrives before
     * onCreate has built the adapter.
     */
    fun updateData(json: JsonObject) {
        adapter?.updateData(json)
    }

    /**
     * Builds everything that needs the host activity. Each "activity ?: throw" turns a detached
     * fragment into an immediate NullPointerException. Each on...Click setter registers one
     * callback and returns the adapter, so the whole chain is one expression assigned to adapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before super.onCreate and ends on the last line, so the whole method is
        // measured.
        NBSTraceEngine.startTracingInFragment(HomeFragment::class.java.getName())
        super.onCreate(savedInstanceState)
        tellDialog = TellDialog(activity ?: throw NullPointerException())
        toast = HomeInnToastDialog(activity ?: throw NullPointerException())
        preferenceManager = PreferenceManager(activity ?: throw NullPointerException())
        dataManager = DataManager(activity ?: throw NullPointerException())
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        // Called with the service picked in the options dialog, which only hierarchy menu items
        // open. Only a service whose android_url starts with "http" is acted on. For any other
        // service the dialog stays open and nothing happens.
        options = OptionsDialog(activity ?: throw NullPointerException()) { service ->
            if (!service.android_url.isNullOrEmpty() && service.android_url.startsWith("http")) {
                options.dismiss()
                Analytics.logEvent("main_travl_service", mapOf("service_name" to service.name))
                var intent = Intent(activity, WebViewActivity::class.java)
                intent.putExtra("web_title", service.name)
                // need_token is true only for redirect_type "oauth2". Most web launches in this
                // class set the same three extras: web_title, need_token and url_data.
                intent.putExtra("need_token", service.redirect_type == "oauth2")
                intent.putExtra("url_data", service.android_url)
                startActivity(intent)
            }
        }

        adapter = HomeAdapter(activity ?: throw NullPointerException())
                .onLoginClick {
                    val intent = Intent(activity, LoginActivity::class.java)
                    // back_type is set to true on every login launch in this class, including the
                    // login that runs before check-in.
                    intent.putExtra("back_type", true)
                    startActivityForResult(intent, 0xbba)
                }
                .onHotelClick {
                    startActivity(Intent(activity, HotelRoomActivity::class.java).putExtra("hotel_code", it.code)
                            .putExtra("hotel_name", it.name))
                }
                .onCityClick {
                    // Unlike the header's city button in onViewReady, this path passes the host's
                    // search coordinates (0.0 if the host is not a MainActivity) and choice_model
                    // 1. Both paths return to the 0x114 branch of onActivityResult.
                    Analytics.logEvent("main_book_city")
                    val activity = activity as MainActivity?

                    val intent = Intent(activity, CityChoiceActivity::class.java)
                    intent.putExtra("lat", activity?.searchLat ?: 0.0)
                    intent.putExtra("lng", activity?.searchLng ?: 0.0)
                    intent.putExtra("choice_model", 1)
                    startActivityForResult(intent, 0x114)
                }
                .onMenuClick {
                    // Menu items are routed in this order. "more" opens the services list.
                    // am_hotel and hour_hotel open the hotel list with type 0x3000 or 0x2000 when
                    // Utils.isBookable allows, and show HourClickDialog otherwise. An item with
                    // urls opens its first url directly when flat, or lists every url in the
                    // options dialog when hierarchical. Any other item opens its own android_url
                    // natively, in another app or in the web view.
                    if (it.type == "more") {
                        startActivity(Intent(context, MoreServicesActivity::class.java))
                    } else {
                        if (it.type == "am_hotel") {
                            if (Utils.isBookable(it)) {
                                Analytics.logEvent("main_book_button", mapOf("book_name" to "凌晨房"))
                                // Casts the host to MainActivity under the same name. If the host
                                // is not a MainActivity, return@onMenuClick leaves only this click
                                // handler.
                                val activity = activity as MainActivity? ?: return@onMenuClick
                                openHotelListWith(activity, 0x3000)

                            } else {
                                activity?.run {
                                    HourClickDialog(this).show()
                                }
                            }
                        } else if (it.type == "hour_hotel") {
                            if (Utils.isBookable(it)) {
                                Analytics.logEvent("main_book_button", mapOf("book_name" to "时租房"))
                                val activity = activity as MainActivity? ?: return@onMenuClick
                                openHotelListWith(activity, 0x2000)
                            } else {
                                activity?.run {
                                    HourClickDialog(this).show()
                                }
                            }
                        } else if (it.urls?.isNotEmpty() == true) {
                            if (!it.hierarchy) {
                                // A flat item uses only its first url, and only when that url is
                                // non-empty and starts with "http". Its remaining urls are
                                // ignored.
                                if (it.urls!![0].android_url.length > 0) {
                                    if (it.urls!![0].android_url.startsWith("http")) {
                                        val intent = Intent(context, WebViewActivity::class.java)
                                        intent.putExtra("web_title", it.urls!![0].name)
                                        intent.putExtra("need_token", it.urls!![0].redirect_type == "oauth2")
                                        intent.putExtra("url_data", it.urls!![0].android_url)

                                        startActivity(intent)
                                    }
                                }
                            } else {
                                // A hierarchical item hands all its urls to the options dialog.
                                // The callback set in onCreate opens whichever one is picked.
                                options.setOptionTitle(it.name).setOptions(it.urls).show()
                            }
                        } else {
                            if (it.android_url.length > 0 && it.android_url.startsWith("http")) {
                                Analytics.logEvent("main_menu", mapOf("menu_id" to it.id, "menu_name" to it.name))
                                // UrlChecks splits app urls into native screens and external apps.
                                // Every other http url opens in the web view with the item's name
                                // as the title.
                                if (UrlChecks.isAppUrl(it.android_url)) {
                                    if (UrlChecks.isNativeUrl(it.android_url)) {
                                        UrlChecks.openNative(context, it.android_url)
                                    } else {
                                        UrlChecks.openApp(context, it.android_url)
                                    }
                                } else {
                                    val intent = Intent(context, WebViewActivity::class.java)
                                    intent.putExtra("web_title", it.name)
                                    intent.putExtra("need_token", it.redirect_type == "oauth2")
                                    intent.putExtra("url_data", it.android_url)

                                    startActivity(intent)
                                }
                            }
                        }
                    }
                }
                .onFocusClick {
                    // A web url wins over an activity code. With neither, the click only logs the
                    // event. need_token is added only for "oauth2", and no web_title is passed on
                    // this path.
                    Analytics.logEvent("main_top_focus", mapOf("event_id" to it.code, "event_name" to it.title))
                    if (!it.android_url.isNullOrEmpty()) {
                        val intent = Intent(activity, WebViewActivity::class.java)
                        intent.putExtra("url_data", it.android_url)
                        if (it.redirect_type == "oauth2") {
                            intent.putExtra("need_token", true)
                        }
                        startActivity(intent)
                    } else if (!it.activity.isNullOrEmpty()) {
                        val intent = Intent(activity, ActDetailActivity::class.java)
                        intent.putExtra("event_code", it.activity)
                        startActivity(intent)
                    }
                }
                .onLocateClick {
                    (activity as MainActivity?)?.requestLocation()
                }
                .onTelClick {
                    // it!! throws if the adapter passes a null hotel.
                    tellDialog.setHotelTell(it!!.tel, it.chat_url).show()
                }
                .onSwitchTabClick {
                    (activity as MainActivity?)?.changeFragment(R.id.nav_favorite)
                }
                .onFeedbackClick {
                    startActivity(Intent(activity, FeedbackTypeActivity::class.java))
                }
                .onAdviceClick {
                    startActivity(Intent(activity, FeedbackTypeActivity::class.java))
                }
                .onTravelClick {
                    startActivity(Intent(activity, TravelDetailActivity::class.java)
                            .putExtra("id", it).putExtra("kind", "hotel"))
                }
                .onEventClick {
                    val intent = Intent(activity, ActDetailActivity::class.java)
                    intent.putExtra("event_code", it)
                    startActivity(intent)
                }
                .onSignClick { bus ->
                    Analytics.logEvent("main_sign")
                    // The page opens with request code 0x110, so returning from it triggers the
                    // user refresh chain in onActivityResult.
                    var intent = Intent(context, WebViewActivity::class.java)
                    intent.putExtra("web_title", bus.title)
                    intent.putExtra("need_token", bus.redirect_type != null && bus.redirect_type == "oauth2")
                    intent.putExtra("url_data", bus.android_url)
                    startActivityForResult(intent, 0x110)
                }
                .onDateClick {
                    showDatePickerDialog()
                }
                .onBookClick { position ->
                    openHotelList(position)
                }
                .onCheckinClick {
                    // A non-blank auth code counts as logged in. In that case the check-in page
                    // opens with 0x110, so the user refresh chain runs on return. Otherwise login
                    // opens with 0x119, and onActivityResult opens this same page once login
                    // returns RESULT_OK.
                    if (dataManager.authCode().isNotBlank()) {
                        val intent = Intent(context, WebViewActivity::class.java)
                        intent.putExtra("web_title", context?.getString(R.string.title_user_check)
                                ?: throw NullPointerException())
                        intent.putExtra("need_token", true)
                        // The url keeps a %1$s placeholder for the auth code. It is not filled in
                        // here.
                        intent.putExtra("url_data", ApiFactory.baseUrl() + "event/check_in/home?auth_code=%1\$s&client_info=andorid")
                        intent.putExtra("spec_title_data", context?.getString(R.string.spec_title_format, "签到")
                                ?: throw NullPointerException())
                        intent.putExtra("spec_contnet_data", context?.getString(R.string.label_spec_conent)
                                ?: throw NullPointerException())
                        // The share url ends with the user's code encoded as URL-safe Base64 with
                        // no line wrap. The result is a single path segment without "+" or "/"
                        // characters.
                        intent.putExtra("spec_url_data", ApiFactory.baseUrl() + "event/check_in/share/" +
                                Base64.encodeToString((dataManager.currentUser()?.code ?: "").toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP))

                        startActivityForResult(intent, 0x110)
                    } else {
                        startActivityForResult(Intent(activity, LoginActivity::class.java).putExtra("back_type", true), 0x119)
                    }
                }
                .onTabClick {
                    (activity as MainActivity?)?.changeFragment(it)
                }
                .onUrlClick { url, type ->
                    if (UrlChecks.isAppUrl(url)) {
                        if (UrlChecks.isNativeUrl(url)) {
                            UrlChecks.openNative(context, url)
                        } else {
                            UrlChecks.openApp(context, url)
                        }
                    } else {
                        context?.let {
                            // needToken is true only when the adapter passes type "oauth2".
                            // Nothing is opened if the fragment has no context.
                            openUrl(it, url, needToken = type == "oauth2")
                        }
                    }
                }
        NBSFragmentSession.fragmentOnCreateEnd(HomeFragment::class.java.getName());
    }

    /**
     * Builds the hotel list intent from the host's current search state (brands, key, search type,
     * coordinates, POI flag) plus the hotel type. The user and login data are reloaded from
     * DataManager first. fav_sort is added only when both exist, favor_sort is non-empty and the
     * host's sortOp is false. Example: favor_sort "price" with sortOp true sends no fav_sort.
     */
    private fun openHotelListWith(activity: MainActivity, type: Int) {
        user = dataManager.currentUser()
        userTag = dataManager.loadLoginData(user?.auth_token)
        val intent = context?.run {
            Intent(this, HotelListActivity::class.java).apply {
                val bundle = Bundle()
                // selBrands travels in a Bundle as a Serializable and is merged into the intent by
                // putExtras at the end. The cast throws if the value is null or not Serializable.
                bundle.putSerializable("sel_brand", activity.selBrands as Serializable)
                putExtra("key", activity.searchKey)
                putExtra("redirect_type", activity.searchType)
                putExtra("lat", activity.searchLat)
                putExtra("lng", activity.searchLng)
                if (this@HomeFragment.user != null && userTag != null) {
                    userTag?.run {
                        if (favor_sort != null &&
                                favor_sort != "") {
                            if (!activity.sortOp) {
                                putExtra("fav_sort", favor_sort)
                            }
                        }
                    }
                }
                putExtra("hotel_type", type)
                putExtra("is_poi_search", activity.isPoiSearch)
                putExtras(bundle)
            }
        } ?: throw NullPointerException()
        // context?.run yields null only when the fragment is detached, and the throw above fires
        // before this launch in that case.
        startActivityForResult(intent, 0x321)
    }

    /**
     * Only position 0 does anything beyond the tracking event. It builds the same intent as
     * openHotelListWith, but without the hotel_type extra.
     */
    private fun openHotelList(position: Int) {
        Analytics.trackEvent("yudingrkClck", mapOf("rukouname_var" to "立即预订", "suozaipage_var" to "首页"))
        when (position) {
            0 -> {
                Analytics.logEvent("main_book_button", mapOf("book_name" to "过夜房"))
                val activity = activity as MainActivity? ?: return
                val intent = context?.run {
                    // Refreshes user and userTag the same way openHotelListWith does. Because this
                    // runs inside context?.run, the refresh is skipped when there is no context.
                    this@HomeFragment.user = dataManager.currentUser()
                    userTag = dataManager.loadLoginData(this@HomeFragment.user?.auth_token)
                    Intent(this, HotelListActivity::class.java).apply {
                        val bundle = Bundle()
                        bundle.putSerializable("sel_brand", activity.selBrands as Serializable)
                        putExtra("key", activity.searchKey)
                        putExtra("redirect_type", activity.searchType)
                        putExtra("lat", activity.searchLat)
                        putExtra("lng", activity.searchLng)
                        if (this@HomeFragment.user != null && userTag != null) {
                            userTag?.run {
                                if (favor_sort != null &&
                                        favor_sort != "") {
                                    if (!activity.sortOp) {
                                        putExtra("fav_sort", favor_sort)
                                    }
                                }
                            }
                        }
                        putExtra("is_poi_search", activity.isPoiSearch)
                        putExtras(bundle)
                    }
                } ?: throw NullPointerException()
                startActivityForResult(intent, 0x321)
            }
        }
    }

    /**
     * Maps the adapter's selected hotel type to the dialog's type code: 0x3000 gives 1002, 0x2000
     * gives 1001, and anything else, including null, gives 1004. The date-range limit passed in is
     * 0 when the current city has has_btg and 1 otherwise.
     */
    private fun showDatePickerDialog() {
        var hotelType: Int?
        showStatus(loading())
        Analytics.logEvent("main_book_date")

        hotelType = adapter?.selectedType()
        val type = when (hotelType) {
            0x3000 -> 1002
            0x2000 -> 1001
            else -> 1004
        }
        // This non-null cast throws if the fragment is detached or the host is some other activity
        // type.
        val activity = activity as MainActivity
        val dialog = DateChoiceDialog(activity ?: throw NullPointerException(),
                type = type,
                nonsupport = if (activity.currentCity?.has_btg == true) 0 else 1,
                cityName = activity.currentCity?.name ?: ""
        )

        // On dismiss, CalendarHelper.save runs before calendars(), so the labels show the dates
        // just picked. Index 1 feeds the stay label and index 2 the back label, both formatted
        // MM-dd.
        dialog.setOnDismissListener(DialogInterface.OnDismissListener {
            adapter?.refresh()
            this@HomeFragment.activity?.run {
                CalendarHelper.save(this)
                val checkinDates = CalendarHelper.calendars()

                view?.findViewById<TextView>(R.id.tv_stay_date)?.text = Utils.format(checkinDates[1], "MM-dd")
                view?.findViewById<TextView>(R.id.tv_back_date)?.text = Utils.format(checkinDates[2], "MM-dd")
            }
        })

        dialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(dialog: DialogInterface?) {
                showStatus(content())
            }
        })
        // The dialog's header action rereads the adapter's type. For 0x3000 or 0x2000 it opens the
        // hotel list with that type; for any other type it does nothing.
        dialog.setHeaderLis {
            val activity = activity as MainActivity
            hotelType = adapter?.selectedType()
            when (hotelType) {
                0x3000 -> {
                    openHotelListWith(activity, hotelType!!)
                }
                0x2000 -> {
                    openHotelListWith(activity, hotelType!!)
                }
            }
        }
        dialog.show()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        NBSFragmentSession.fragmentOnCreateViewBegin(HomeFragment::class.java.getName(), "com.lorrelix.homeinn.fragment.HomeFragment", container);
        // Inflated with attachToRoot false, so it is not added to container here.
        val inflate = inflater.inflate(R.layout.fragment_home, container, false)
        NBSFragmentSession.fragmentOnCreateViewEnd(HomeFragment::class.java.getName(), "com.lorrelix.homeinn.fragment.HomeFragment");
        return inflate
    }

    /**
     * Attaches the adapter and seeds it with the cached home data and the host's location state.
     * It then sets up the marketing icon, pull-to-refresh, the sticky top bar, the collapse of the
     * order panel on drag, and the header's city, date and book buttons.
     */
    override fun onViewReady() {
        super.onViewReady()

        val layoutManager = LinearLayoutManager(activity)
        view?.findViewById<RecyclerView>(R.id.home_rv)?.apply {
            this.layoutManager = layoutManager
            adapter = this@HomeFragment.adapter
        }

        val preferenceManager = PreferenceManager(activity ?: throw NullPointerException())
        // Shows the cached home JSON before any fresh data arrives through refreshHomeData.
        val jsonObject = preferenceManager.cachedHomeData()

        adapter?.setHomeData(jsonObject)
        adapter?.setLocationState((activity as MainActivity?)?.isLocating ?: false,
                (activity as MainActivity?)?.isLocated ?: false)

        // hideAnimation fades to 0.3 alpha and slides right by half the icon's width over 200 ms,
        // holding its end state. showAnimation starts from that offset and alpha and returns to
        // the original position at full alpha. It does not hold its end state, so the icon simply
        // rests in place afterwards.
        val hideAnimation = AnimationSet(true).apply {
            addAnimation(AlphaAnimation(1.0f, 0.3f))
            addAnimation(TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f))
            interpolator = LinearInterpolator()
            duration = 200
            fillAfter = true
            fillBefore = false
        }

        val showAnimation = AnimationSet(true).apply {
            addAnimation(AlphaAnimation(0.3f, 1.0f))
            addAnimation(TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f))
            interpolator = LinearInterpolator()
            duration = 200
            fillAfter = false
            fillBefore = true
        }
        // The icon is shown only when gif_icon_activity is a non-empty object. Its icon, name,
        // android_url and redirect_type keys are read with asString, which throws if any key is
        // missing or JSON null.
        if (jsonObject.has("gif_icon_activity") &&
                jsonObject.getAsJsonObject("gif_icon_activity").keySet().isNotEmpty()) {
            view?.findViewById<ImageView>(R.id.icon_marketing_entry)?.visibility = View.VISIBLE
            val gifIconActivity = jsonObject.getAsJsonObject("gif_icon_activity")
            val iconUrl = gifIconActivity.get("icon").asString
            Glide.with(context ?: throw NullPointerException()).asGif().load(iconUrl)
                    .into(view!!.findViewById(R.id.icon_marketing_entry))
            val activityName = gifIconActivity.get("name").asString
            val activityUrl = gifIconActivity.get("android_url").asString
            val activityType = gifIconActivity.get("redirect_type").asString
            view?.findViewById<ImageView>(R.id.icon_marketing_entry)?.setOnClickListener {
                val intent = Intent(activity, WebViewActivity::class.java)
                intent.putExtra("web_title", activityName)
                intent.putExtra("need_token", activityType == "oauth2")
                intent.putExtra("url_data", activityUrl)
                startActivity(intent)
            }
        } else {
            view?.findViewById<ImageView>(R.id.icon_marketing_entry)?.visibility = View.GONE
        }

        // The scroll listener is attached only when the icon is visible. Starting a drag plays the
        // hide animation, and coming to rest plays the show animation.
        if (view?.findViewById<ImageView>(R.id.icon_marketing_entry)?.visibility == View.VISIBLE) {
            view?.findViewById<RecyclerView>(R.id.home_rv)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    when (newState) {
                        RecyclerView.SCROLL_STATE_IDLE -> {
                            view?.findViewById<ImageView>(R.id.icon_marketing_entry)?.startAnimation(showAnimation)
                        }
                        RecyclerView.SCROLL_STATE_DRAGGING -> {
                            view?.findViewById<ImageView>(R.id.icon_marketing_entry)?.startAnimation(hideAnimation)
                        }
                    }
                }
            })
        }
        // Pull-to-refresh only asks the host for data. The spinner is stopped later by
        // stopRefreshing, which refreshHomeData calls first.
        view?.findViewById<SwipeRefreshLayout>(R.id.refresh_home)?.apply {
            setOnRefreshListener {
                val activity = activity as MainActivity?
                activity?.requestHomeData()
            }
        }

        // The top booking bar starts invisible, and the scroll listener below toggles it.
        view?.findViewById<RelativeLayout>(R.id.rl_top_book)?.visibility = View.INVISIBLE
        view?.findViewById<RecyclerView>(R.id.home_rv)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private val layoutManager: LinearLayoutManager

            init {
                val manager = view?.findViewById<RecyclerView>(R.id.home_rv)?.layoutManager
                // Reads the layout manager set at the top of onViewReady. The cast holds because
                // that manager is a LinearLayoutManager.
                this.layoutManager = manager as LinearLayoutManager
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // headerHeight is re-read from the adapter on every scroll event, with 0 if there
                // is no adapter.
                headerHeight = adapter?.headerHeight() ?: 0
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
                // Acts only when the first visible item has view type 17. If that item's bottom
                // edge is at or above headerHeight px, the top bar shows; otherwise it hides.
                // Example: with headerHeight 200, a bottom of 150 shows the bar and a bottom of
                // 250 hides it. When any other type is first, the bar is left unchanged.
                if (adapter?.getItemViewType(firstVisiblePosition) == 17) {
                    val view = layoutManager.findViewByPosition(firstVisiblePosition)
                    view?.run {
                        if (bottom <= headerHeight) {
                            showTopBarAnimated()
                        } else {
                            hideTopBarAnimated()
                        }
                    }
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Starting a drag collapses an expanded order panel. The panel slides from 0 to
                // 299 dp right in 200 ms and the order count badge reappears. Unlike the tap path
                // in bindOrderStatus, this path does not swap the toggle icon.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (ordersExpanded) {
                        ordersExpanded = false
                        val animator = ObjectAnimator.ofFloat(view?.findViewById<LinearLayout>(R.id.layout_home_orders_status),
                                "translationX",
                                0f,
                                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 299f, (context
                                        ?: throw NullPointerException()).resources.displayMetrics)).setDuration(200)
                        animator.start()
                        orders?.run {
                            view?.findViewById<TextView>(R.id.txt_home_orders_count)?.apply {
                                text = size.toString()
                                visibility = View.VISIBLE
                            }
                        }
                    }
                }
            }
        })

        // The header city button sends no coordinates or choice_model. Its result is also handled
        // by the 0x114 branch of onActivityResult.
        view?.findViewById<RelativeLayout>(R.id.ll_location)?.setOnClickListener {
            trackSyliuClick("订房", "城市", "城市选择")
            Analytics.logEvent("main_book_city")
            startActivityForResult(Intent(activity, CityChoiceActivity::class.java), 0x114)
        }

        // Uses the same date indexes as onResume and the date dialog: 1 is the stay date and 2 is
        // the back date.
        var checkinDates = CalendarHelper.calendars()
        view?.findViewById<TextView>(R.id.tv_stay_date)?.text = Utils.format(checkinDates[1], "MM-dd")
        view?.findViewById<TextView>(R.id.tv_back_date)?.text = Utils.format(checkinDates[2], "MM-dd")

        view?.findViewById<LinearLayout>(R.id.rl_date)?.setOnClickListener {
            trackSyliuClick("订房", "日期", "订房日期")
            showDatePickerDialog()
        }
        view?.findViewById<TextView>(R.id.tv_book)?.setOnClickListener {
            // Passes the fixed position 0, which is the only position openHotelList acts on.
            openHotelList(0)
        }

    }

    /**
     * Both bar helpers return early when the bar already has the target visibility, so repeated
     * scroll events do not restart the animation. Hiding starts top_out before setting INVISIBLE;
     * showing sets VISIBLE first so that top_in is drawn.
     */
    private fun hideTopBarAnimated() {
        if (view?.findViewById<RelativeLayout>(R.id.rl_top_book)?.visibility == View.INVISIBLE) {
            return
        }
        val anim = AnimationUtils.loadAnimation(activity, R.anim.top_out)
        view?.findViewById<RelativeLayout>(R.id.rl_top_book)?.startAnimation(anim)
        view?.findViewById<RelativeLayout>(R.id.rl_top_book)?.visibility = View.INVISIBLE
    }

    private fun showTopBarAnimated() {
        if (view?.findViewById<RelativeLayout>(R.id.rl_top_book)?.visibility == View.VISIBLE) {
            return
        }
        view?.findViewById<RelativeLayout>(R.id.rl_top_book)?.visibility = View.VISIBLE
        val anim = AnimationUtils.loadAnimation(activity, R.anim.top_in)
        view?.findViewById<RelativeLayout>(R.id.rl_top_book)?.startAnimation(anim)
    }

    /**
     * Sends the three click labels as the quyu_var, kengwei_var and lneirong_var fields of the
     * syliuClck event.
     */
    private fun trackSyliuClick(location: String, item: String, target: String) {
        Analytics.trackEvent("syliuClck", mapOf("quyu_var" to location, "kengwei_var" to item, "lneirong_var" to target))
    }

    /**
     * Reapplies stored state every time the screen returns: user and login data on the host, the
     * city, the saved dates, the splashes, the host's home data and the orders. It then asks the
     * host for fresh home data, trip notices, recommended hotels, expiring points and check-in
     * status.
     */
    override fun onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(HomeFragment::class.java.getName(), "com.lorrelix.homeinn.fragment.HomeFragment");
        super.onResume()

        val activity = activity as MainActivity?

        (getActivity() as MainActivity?)?.user = dataManager.currentUser()
        (getActivity() as MainActivity?)?.tag = dataManager.loadLoginData((getActivity() as MainActivity?)?.user?.auth_token)

        // activity!! requires an attached host at this point.
        adapter?.setCurrentCity(activity!!.currentCity)
        view?.findViewById<TextView>(R.id.tv_location)?.text = activity?.currentCity?.name

        activity?.run {
            CalendarHelper.save(this)
            var checkinDates = CalendarHelper.calendars()
            view?.findViewById<TextView>(R.id.tv_stay_date)?.text = Utils.format(checkinDates[1], "MM-dd")
            view?.findViewById<TextView>(R.id.tv_back_date)?.text = Utils.format(checkinDates[2], "MM-dd")
        }

        adapter?.refresh()

        // The host's cached splashes are reused only when the list is non-empty and selfSplash
        // equals the login data's splash_codes, with a missing value treated as "". Example: "a,b"
        // against "a,b" reuses them. "a" against "a,b" clears the splashes and requests new ones
        // for "a,b".
        val splashCodes = activity?.tag?.splash_codes ?: ""
        val selfSplash = activity?.selfSplash
        var up = false

        if (activity != null) {
            if (activity.splashs != null) {
                if (activity.splashs?.isNotEmpty() == true) {
                    if (selfSplash == splashCodes) {
                        adapter?.setSplashes(activity.splashs, activity.isFullScreen)
                        up = true
                    }
                }
            }
            if (!up) {
                adapter?.setSplashes(null)
                activity.requestSplash(activity.tag?.splash_codes
                        ?: "")
            }

            // The orders rule matches refreshHomeData: Gson parses the array into HomeItem, and
            // the panel shows only when the array has at least one entry.
            adapter?.bindHomeData(activity.homeData)
            activity.homeData?.run {
                if (has("orders") && getAsJsonArray("orders").size() > 0) {
                    val gson = Gson()
                    orders = gson.fromJson(getAsJsonArray("orders"), object : TypeToken<Array<HomeItem>>() {}.type)
                    (view?.findViewById<View>(R.id.layout_home_orders_status) as? LinearLayout)?.visibility = View.VISIBLE
                    bindOrderStatus()
                } else {
                    (view?.findViewById<View>(R.id.layout_home_orders_status) as? LinearLayout)?.visibility = View.GONE
                }
            }
        }

        adapter?.setSearchKey(activity?.searchKey
                ?: "")

        activity?.requestHomeData()
        activity?.requestTripNotification()
        activity?.requestRecHotels()
        activity?.queryExpScore()
        activity?.requestCheckinStatus()
        NBSFragmentSession.fragmentSessionResumeEnd("com.lorrelix.homeinn.fragment.HomeFragment");
    }

    /**
     * Requires a context and a visible panel. It sets the count badge unless the panel is
     * expanded, a toggle that slides the panel between 299 dp right and 0 in 200 ms, a summary of
     * the first order, and a tap on that summary that opens the full list only while expanded.
     */
    private fun bindOrderStatus() {
        context ?: return
        (view?.findViewById<View>(R.id.layout_home_orders_status) as? LinearLayout)?.run {
            if (visibility != View.VISIBLE) {
                return@run
            }

            orders?.run {
                if (!ordersExpanded) {
                    view?.findViewById<TextView>(R.id.txt_home_orders_count)?.apply {
                        text = this@run.size.toString()
                        visibility = View.VISIBLE
                    }
                }
            }

            // setOnClickListener replaces any earlier listener, so binding again does not stack
            // handlers. ordersExpanded flips before the animation starts, and onAnimationEnd picks
            // the icon from the flag's value at that moment.
            view?.findViewById<ImageView>(R.id.img_home_orders_status)?.setOnClickListener {
                if (ordersExpanded) {
                    ordersExpanded = false
                    ObjectAnimator.ofFloat(view?.findViewById<LinearLayout>(R.id.layout_home_orders_status),
                            "translationX",
                            0f,
                            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 299f, (context
                                    ?: throw NullPointerException()).resources.displayMetrics)).setDuration(200).apply {
                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationRepeat(animation: Animator?) {
                            }

                            override fun onAnimationEnd(animation: Animator?) {
                                view?.findViewById<ImageView>(R.id.img_home_orders_status)?.setImageResource(
                                        if (ordersExpanded) R.drawable.icon_order_status_open else R.drawable.icon_order_status_close)
                            }

                            override fun onAnimationCancel(animation: Animator?) {
                            }

                            override fun onAnimationStart(animation: Animator?) {
                            }
                        })
                        start()
                    }
                    orders?.run {
                        view?.findViewById<TextView>(R.id.txt_home_orders_count)?.apply {
                            text = this@run.size.toString()
                            visibility = View.VISIBLE
                        }
                    }
                } else {
                    ordersExpanded = true
                    // Expanding slides the panel from 299 dp back to 0 and hides the count badge
                    // at once, without waiting for the animation.
                    ObjectAnimator.ofFloat(view?.findViewById<LinearLayout>(R.id.layout_home_orders_status),
                            "translationX",
                            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 299f, (context
                                    ?: throw NullPointerException()).resources.displayMetrics),
                            0f).setDuration(200).apply {
                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationRepeat(animation: Animator?) {
                            }

                            override fun onAnimationEnd(animation: Animator?) {
                                view?.findViewById<ImageView>(R.id.img_home_orders_status)?.setImageResource(
                                        if (ordersExpanded) R.drawable.icon_order_status_open else R.drawable.icon_order_status_close)
                            }

                            override fun onAnimationCancel(animation: Animator?) {
                            }

                            override fun onAnimationStart(animation: Animator?) {
                            }

                        })
                        start()
                    }
                    view?.findViewById<TextView>(R.id.txt_home_orders_count)?.visibility = View.GONE
                }
            }

            // The summary uses orders[0]. orders is assigned only from non-empty arrays, so index
            // 0 exists whenever orders is non-null.
            orders?.run {
                view?.findViewById<TextView>(R.id.txt_home_orders_status_count)
                        ?.text = this.size.toString()

                val item = this[0]
                view?.findViewById<TextView>(R.id.txt_home_order_status_hotel_name)
                        ?.text = item.hotel_name
                view?.findViewById<TextView>(R.id.txt_home_order_status_next)
                        ?.text = statusText(item)
            }
            // Taps on the summary do nothing while collapsed. While expanded, they log the first
            // order with its status label and open OrderStatusDialog with all orders.
            view?.findViewById<RelativeLayout>(R.id.layout_home_orders_status_brief)?.setOnClickListener {
                if (ordersExpanded) {
                    orders?.run {
                        val order = this[0]
                        order?.run {
                            val statusText = statusText(this)
                            Analytics.logEvent("home_travel",
                                    mapOf("hotel_id" to hotel_code, "hotel_name" to hotel_name, "hotel_status" to statusText))
                        }
                    }

                    showOrderStatusDialog()
                }
            }
        }
    }

    /**
     * Maps order_status to a label. "I" and "O" each get a fixed label. Any other status gets one
     * of two labels, chosen by whether room_codes is null or empty.
     */
    private fun statusText(bean: HomeItem) =
            when (bean.order_status) {
                "I" -> "客房服务"
                "O" -> "已离店"
                else -> if (bean.room_codes.isNullOrEmpty()) "自助入住" else "去酒店"
            }

    /**
     * Opens only when the context is an Activity. The dialog receives the current orders array,
     * which may be null.
     */
    private fun showOrderStatusDialog() {
        if (context == null || context !is Activity) {
            return
        }
        val dialog = OrderStatusDialog(context!!) { }
        dialog.setData(orders)
        dialog.show()
    }

    /**
     * Does nothing when the view is gone or no refresh spinner is showing.
     */
    fun stopRefreshing() {
        if (view?.findViewById<SwipeRefreshLayout>(R.id.refresh_home)?.isRefreshing == true) {
            view?.findViewById<SwipeRefreshLayout>(R.id.refresh_home)?.isRefreshing = false
        }
    }

    /**
     * Entry point for fresh home JSON. It stops pull-to-refresh, rebinds the adapter and updates
     * the order panel with the same rule as onResume.
     */
    fun refreshHomeData(json: JsonObject) {
        stopRefreshing()

        adapter?.bindHomeData(json)
        if (json.has("orders") && json.getAsJsonArray("orders").size() > 0) {
            val gson = Gson()
            orders = gson.fromJson(json.getAsJsonArray("orders"), object : TypeToken<Array<HomeItem>>() {}.type)
            (view?.findViewById<View>(R.id.layout_home_orders_status) as? LinearLayout)?.visibility = View.VISIBLE
            bindOrderStatus()
        } else {
            (view?.findViewById<View>(R.id.layout_home_orders_status) as? LinearLayout)?.visibility = View.GONE
        }
    }

    fun setCurrentCity(city: City3?) {
        adapter?.setCurrentCity(city)
    }

    fun setLocationState(loading: Boolean, load: Boolean) {
        adapter?.setLocationState(loading, load)
    }

    /**
     * Like the other public setters here, it forwards straight to the adapter and has no effect
     * before onCreate.
     */
    fun showNotice(showLabel: Boolean, state: Int, target_name: String) {
        adapter?.showNotice(showLabel, state, target_name)
    }

    /** Called by MainActivity with the user's check-in state (api check_in_stat). */
    fun setCheckInStatus(checked: Boolean, pendingTasks: Int, serviceName: String) {
        adapter?.setCheckInStatus(checked, pendingTasks, serviceName)
    }

    /** Called by MainActivity with the points about to expire (api will_exp_score). */
    fun setExpScore(data: JsonObject?) {
        adapter?.setExpScore(data)
    }

    fun setSplashes(splashs: Array<out Splash?>?) {
        // setSplashes passes true as the adapter's second argument, while showSplashes omits it.
        adapter?.setSplashes(splashs, true)
    }

    fun showSplashes(splashs: Array<out Splash?>?) {
        adapter?.setSplashes(splashs)
    }

    fun setHotels(homeBanners: Array<out Banner?>?) {
        adapter?.setHotels(homeBanners)
    }

    /**
     * Acts only when the host is a MainActivity, and only on three request codes: 0x114 for a city
     * choice, 0x110 for the return from a page, and 0x119 for the login that precedes check-in.
     * Any other code falls through with no effect.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val activity = activity as MainActivity?
        if (activity != null) {
            when (requestCode) {
                0x114 -> {
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        // A city with a supper_city_code is built straight from the extras, and
                        // its name also fills pinyin. Otherwise city_code is looked up through
                        // CityRepository, falling back to the saved city.
                        val city = when {
                            data.hasExtra("supper_city_code") ->
                                City3().apply {
                                    name = data.getStringExtra("supper_city_name") ?: ""
                                    pinyin = data.getStringExtra("supper_city_name") ?: ""
                                    code = data.getStringExtra("supper_city_code") ?: ""
                                    has_btg = data.getBooleanExtra("supper_city_btg", false)
                                    gaode_lat = data.getDoubleExtra("supper_city_lat", 0.0)
                                    gaode_lng = data.getDoubleExtra("supper_city_lng", 0.0)
                                }
                            else ->
                                CityRepository.findCity(activity, data.getStringExtra("city_code"))
                                        ?: dataManager.loadCity()
                        }
                        dataManager.saveCity(city)
                        // Applies only when the city really changes. A city without has_btg calls
                        // setBtgEnabled(false). If daysBetween(now, lastDate) is 90 or more, the
                        // saved stay and back dates are cleared; for example, 95 clears them and
                        // 30 keeps them.
                        if (activity.currentCity?.code != city?.code) {
                            city?.run {
                                if (!has_btg) {
                                    preferenceManager.setBtgEnabled(false)
                                }
                            }
                            val lastDate = Utils.parseDate(preferenceManager.lastDate(), "yyyy年MM月dd日")
                            if (Utils.daysBetween(Calendar.getInstance(), lastDate) >= 90) {
                                preferenceManager.setStayDate("")
                                preferenceManager.setBackDate("")
                            }
                        }
                        // Any city result resets the search key and the POI flag on both the host
                        // and the adapter, so the next hotel search starts from the city alone.
                        activity.currentCity = city
                        adapter?.setCurrentCity(activity.currentCity)
                        adapter?.setSearchKey("")
                        activity.searchKey = ""
                        activity.isPoiSearch = false
                        view?.findViewById<TextView>(R.id.tv_location)?.text = activity.currentCity?.name
                    }
                }
                0x110 -> {
                    // 如果登陆的时候，没有token,或者token为空，就不需要用这个token去获取用户信息
                    if ((getActivity() as MainActivity?)?.user != null && (getActivity() as MainActivity?)?.user?.auth_token?.isNotEmpty() == true) {
                        authToken = (getActivity() as MainActivity?)?.user?.auth_token ?: ""
                        userApi.getUserInfo(authToken).enqueue(loginCallback)
                        return
                    } else {
                        (getActivity() as MainActivity?)?.setTravelTab(false)
                    }
                }
                0x119 -> {
                    // Only a successful login continues to the check-in page. The page gets the
                    // same extras as in onCheckinClick and opens with request code 0x110.
                    if (resultCode == Activity.RESULT_OK) {
                        val intent = Intent(context, WebViewActivity::class.java)
                        intent.putExtra("web_title", context?.getString(R.string.title_user_check)
                                ?: throw NullPointerException())
                        intent.putExtra("need_token", true)
                        intent.putExtra("url_data", ApiFactory.baseUrl() + "event/check_in/home?auth_code=%1\$s&client_info=andorid")
                        intent.putExtra("spec_title_data", context?.getString(R.string.spec_title_format, "签到")
                                ?: throw NullPointerException())
                        intent.putExtra("spec_contnet_data", context?.getString(R.string.label_spec_conent)
                                ?: throw NullPointerException())
                        intent.putExtra("spec_url_data", ApiFactory.baseUrl() + "event/check_in/share/" +
                                Base64.encodeToString((dataManager.currentUser()?.code ?: "").toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP))

                        startActivityForResult(intent, 0x110)
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        // Tracing calls bracket each lifecycle method in the same way as in onCreate.
        NBSFragmentSession.getInstance().fragmentSessionPause(HomeFragment::class.java.getName(), isVisible());
        super.onPause()
    }

    override fun onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(HomeFragment::class.java.getName(), "com.lorrelix.homeinn.fragment.HomeFragment");
        super.onStart()
        NBSFragmentSession.fragmentStartEnd(HomeFragment::class.java.getName(), "com.lorrelix.homeinn.fragment.HomeFragment");
    }

    companion object {

    }
}
