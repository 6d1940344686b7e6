/*
 * Runs the hotel search home screen. It shows two swipeable booking pages (a normal page and a
 * special page whose mode follows the clock), a top promotion banner, a brand banner, a grid of
 * bottom ad tiles and a flipper of self-service tips. Most search state (current and located city,
 * keyword, coordinates, selected brands, chosen tab) lives on the hosting MainActivity; the
 * fragment reads and writes those fields and passes them to the list, filter and city screens.
 * Views are built in onCreateView and the banners are wired in onViewCreated. onResume reloads
 * preferences, sends requests through MainActivity's API and callbacks, and starts a
 * once-per-second handler loop that onPause stops. The public show and update methods each redraw
 * one section from their arguments or from UserPrefs.
 */
package com.lorrelix.homeinn.fragment

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.telephony.TelephonyManager
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.ViewFlipper

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.growingio.android.sdk.instrumentation.Instrumented
import com.umeng.analytics.MobclickAgent
import com.youth.banner.Banner
import com.youth.banner.b_2
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.FocusAd
import com.lorrelix.homeinn.model.SelfTip
import com.lorrelix.homeinn.model.User
import com.lorrelix.homeinn.model.AppConfig
import com.lorrelix.homeinn.model.BottomAd
import com.lorrelix.homeinn.model.Brand
import com.lorrelix.homeinn.model.City
import com.lorrelix.homeinn.util.CityLoader
import com.lorrelix.homeinn.util.UserPrefs
import com.lorrelix.homeinn.util.AppUtils
import com.lorrelix.homeinn.base.constant.Constants
import com.lorrelix.homeinn.activity.ActDetailActivity
import com.lorrelix.homeinn.activity.BrandDetailActivity
import com.lorrelix.homeinn.activity.BrandsActivity
import com.lorrelix.homeinn.activity.CityChoiceActivity
import com.lorrelix.homeinn.activity.HotelListActivity
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.SearchFilterActivity
import com.lorrelix.homeinn.activity.SelfServiceActivity
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.dialog.DateChoiceDialog
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.dialog.HotelBrandDialog

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The lateinit fields depend on lifecycle order: onCreate fills displayMetrics and creates the
 * notice and date dialogs, onCreateView inflates normalView, specialView and brandDialog, and
 * onViewCreated assigns the banners and the flipper. Any method that touches those fields, such as
 * showFocusAds or refreshDates, can only run after the matching callback has run.
 */
@Instrumented
class SearchFragment : Fragment() {

    /**
     * Page 0 of orderPager. It is inflated once in onCreateView and reused by OrderPagerAdapter,
     * so clicks and texts set on it survive page swaps.
     */
    private lateinit var normalView: View
    /**
     * Page 1 of orderPager, the special booking page. updateOrderTabs switches it between its
     * start and wait layouts.
     */
    private lateinit var specialView: View

    private lateinit var orderPager: ViewPager
    /**
     * The two tab labels show which page is current through isSelected, which is kept in step by
     * the page listener and the tab click listeners.
     */
    private lateinit var normalCheck: TextView
    private lateinit var specialCheck: TextView

    /**
     * Today at 08:00:00, set in onCreate. The early mode counts down to this moment in
     * updateWaitTime.
     */
    private var startCalendar: Calendar? = null
    /**
     * Today at 18:00:00, set in onCreate. The night mode counts down to this moment.
     */
    private var endCalendar: Calendar? = null

    /**
     * Reloaded from UserPrefs in onCreate and again on every onResume. It supplies splash_codes
     * for the top banner and favor_sort for searches.
     */
    private var appConfig: AppConfig? = null
    private var user: User? = null

    /**
     * showBottomAds fills this container with one inflated row for every two ads.
     */
    private lateinit var bottomContent: ViewGroup

    /**
     * Size of each bottom ad row, computed once in onCreate from the screen width.
     */
    private lateinit var layoutParams: ViewGroup.LayoutParams

    /**
     * The array last passed to showFocusAds. The banner click handler indexes into it by position,
     * so its order must match the image list handed to adsBanner.
     */
    private var focusAds: Array<FocusAd>? = null
    /**
     * Brands last read by showBrands, indexed by position in the same way by the brand banner
     * click handler.
     */
    private var brands: Array<Brand>? = null
    private lateinit var adsBanner: Banner
    private lateinit var brandBanner: Banner

    private lateinit var selfTipFlipper: ViewFlipper

    /**
     * Its dismiss listener calls refreshDates, so the date labels are read again from UserPrefs
     * however the dialog closes.
     */
    private lateinit var dateChoiceDialog: DateChoiceDialog

    /**
     * Shown when the current city has an empty code. Its confirm button opens CityChoiceActivity
     * with cityRequestCode.
     */
    private lateinit var noticeDialog: HomeInnAlertDialog

    /**
     * Created in onCreateView. Its callback writes the chosen brand names into both pages and
     * replaces MainActivity.selectedBrands.
     */
    private lateinit var brandDialog: HotelBrandDialog

    /**
     * Used only by updateWaitTime to print the remaining milliseconds.
     */
    private val timeFormat = SimpleDateFormat("", Locale.CHINA)
    /**
     * Timestamp with 24-hour time and seconds, sent with the focus ad tracking event.
     */
    private val collectFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

    /**
     * The mode last applied by updateOrderTabs. It starts at defaultOrderType, so the first
     * handler tick applies the clock mode whenever the two differ. The special page also sends it
     * as hotel_type.
     */
    private var currentOrderType = defaultOrderType
    /**
     * Filled in onCreate and used later for every width-based size in onCreate, onViewCreated and
     * onCreateView.
     */
    private val displayMetrics = DisplayMetrics()


    /**
     * Created with the fragment. onResume starts its loop and onPause removes pending ticks.
     */
    private val refreshHandler = RefreshHandler()

    /**
     * Maps the current hour to a mode: hours 0 to 7 give early, 8 to 15 day, 16 and 17 night, and
     * 18 to 23 fall to promotion. For example, 17:30 has hour 17 and gives night, while 18:05
     * gives promotion. The first branch catches every hour under 8, so the later ranges never
     * overlap with it.
     */
    private fun getTimeOrderTypeForNow(): Int {
        val c = Calendar.getInstance()
        val hour = c.get(Calendar.HOUR_OF_DAY)
        return when {
            hour < 8 -> earlyOrderType
            hour in 8..15 -> dayOrderType
            hour in 16..17 -> nightOrderType
            else -> promotionOrderType
        }
    }

    /**
     * Handler() with no argument binds to the looper of the thread that constructs the fragment.
     * Each refreshMessage schedules the next one 1000 ms later, so the loop keeps going until
     * removeMessages in onPause clears the queue.
     */
    private inner class RefreshHandler : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            // The message is force-unwrapped, so a null message would throw here.
            when (msg!!.what) {
            // 倒计时相关
                refreshMessage -> {
                    // Recomputed on every tick, so crossing 08:00, 16:00 or 18:00 switches the
                    // special page within about a second.
                    val nowType = getTimeOrderTypeForNow()

                    if (nowType != currentOrderType) {
                        // 订单类型发生变化
                        currentOrderType = nowType
                        updateOrderTabs()
                        // After a mode change, this queues an extra tick right away in addition to
                        // the delayed one below.
                        sendEmptyMessage(refreshMessage)
                    }
                    // Only the early and night modes show a countdown. Day and promotion hide the
                    // wait layout in updateOrderTabs, so they need no text update.
                    when (nowType) {
                        earlyOrderType -> updateWaitTime()
                        nightOrderType -> updateWaitTime()
                    }
                    sendEmptyMessageDelayed(refreshMessage, 1000)
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Screen metrics are read before any size in this fragment is computed.
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        user = UserPrefs.getUser()
        // The config is keyed by the auth token, which is null when no user is stored.
        appConfig = UserPrefs.getAppConfig(user?.auth_token)

        // Both calendars keep today's date and only replace hour, minute and second.
        startCalendar = Calendar.getInstance()
        startCalendar!![Calendar.HOUR_OF_DAY] = 8
        startCalendar!![Calendar.MINUTE] = 0
        startCalendar!![Calendar.SECOND] = 0
        endCalendar = Calendar.getInstance()
        endCalendar!![Calendar.HOUR_OF_DAY] = 18
        endCalendar!![Calendar.MINUTE] = 0
        endCalendar!![Calendar.SECOND] = 0

        dateChoiceDialog = DateChoiceDialog(activity)

        // Any dismissal of the date dialog refreshes the labels from the stored stay dates.
        dateChoiceDialog.setOnDismissListener { refreshDates() }
        // The tile width is half of the screen width minus three margins, the height is 20/33 of
        // that, and one margin is added below. Example with width 1080 and margin 30: (1080 - 90)
        // / 2 = 495, 495 * 20 / 33 = 300, plus 30 gives 330.
        val height = (displayMetrics.widthPixels - resources.getDimensionPixelSize(R.dimen.bottom_margin) * 3) / 2 * 20 / 33 + resources.getDimensionPixelSize(R.dimen.bottom_margin)
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        // The cancel button gets no listener. The yes button opens the city chooser for a result
        // handled in onActivityResult.
        noticeDialog = HomeInnAlertDialog(activity).setContent(R.string.warning_location_no_hotel).setFirstButton(R.string.label_cancel, null).setSecondButton(R.string.label_yes,
                View.OnClickListener {
                    // The cast is nullable so a click after detaching does nothing.
                    val mainActivity = activity as MainActivity?
                    if (mainActivity != null) {
                        val intent = Intent(activity, CityChoiceActivity::class.java)
                        val bundle = Bundle()
                        bundle.putSerializable("city_item", mainActivity.curCity)
                        intent.putExtras(bundle)
                        startActivityForResult(intent, cityRequestCode)
                    }
                })

        // The address shows the location-failed text until updateLocation writes a real address.
        val mainActivity = activity as MainActivity?
        mainActivity?.addressText = activity.getString(R.string.label_location_failed)
    }


    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart(pageName)
        // Refresh is called before every read below, so dates, user and config come after it.
        UserPrefs.refresh()
        refreshDates()

        val mainActivity = activity as MainActivity?

        user = UserPrefs.getUser()
        appConfig = UserPrefs.getAppConfig(user?.auth_token)

        // Both sides default to "", so a null on each side counts as a match.
        val currentCodes = appConfig?.splash_codes ?: ""
        val splashCodes = mainActivity?.splashCodes ?: ""
        mainActivity?.let {
            // Focus ads are requested again when the activity holds none or they were fetched for
            // different splash codes. Meanwhile showFocusAds(null) puts the banner into its
            // loading state; otherwise the cached ads are drawn at once.
            if (mainActivity.focusAds == null || mainActivity.focusAds!!.isEmpty() ||
                    splashCodes != currentCodes) {
                showFocusAds(null)
                mainActivity.requestFocusAds(appConfig?.splash_codes ?: "")
            } else {
                showFocusAds(mainActivity.focusAds)
            }

            // The service tip request needs a user id. The trip notification request below is sent
            // in every case, with the id as it stands.
            if (UserPrefs.getUserId() != null ) {
                val call = mainActivity.initApi.getServiceTip(UserPrefs.getUserId(), "android")
                call.enqueue(mainActivity.serviceTipCallback)
            }

            val call = mainActivity.initApi.getTripNotification(UserPrefs.getUserId())
            call.enqueue(mainActivity.tripNotificationCallback)

            // The cached brand info version is passed, or null when none is stored. showBrands
            // then draws whatever brand info UserPrefs holds right now.
            val eCall = mainActivity.initApi.getBrandEvent(UserPrefs.getBrandInfo()?.version)
            eCall.enqueue(mainActivity.brandEventCallback)
            showBrands()

            // Bottom ads are requested only while the activity holds none. bottomAdsVisible is set
            // first so the null branch of showBottomAds shows the empty layout.
            if (mainActivity.bottomAds == null) {
                mainActivity.bottomAdsVisible = true
                val bCall = mainActivity.initApi.getBottomEvent("android")
                bCall.enqueue(mainActivity.bottomEventCallback)
            }
            showBottomAds(mainActivity.bottomAds, mainActivity.bottomAdsVisible)
        }
        // The tip flipper is hidden on every resume. Within this file only showSelfTips makes it
        // visible again.
        view!!.findViewById<ViewFlipper>(R.id.self_tip_flipper).visibility = View.GONE
        // Starts the clock loop; the first tick is handled right away rather than after a second.
        refreshHandler.sendEmptyMessage(refreshMessage)
    }

    /**
     * Stops the tick loop started in onResume, so no ticks update views while the fragment is
     * paused.
     */
    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd(pageName)
        adsBanner.g()
        refreshHandler.removeMessages(refreshMessage)
    }

    /**
     * Has three states. With null, the banner is hidden, the progress bar is shown and the top
     * text is cleared (loading). With an empty array, both are hidden. With ads, the banner is
     * shown, the top text is set to the config splash codes and one image per ad is loaded. It
     * calls adsBanner, so onViewCreated must have run.
     */
    fun showFocusAds(ads: Array<FocusAd>?) {
        focusAds = ads
        if (focusAds == null) {
            adsBanner.g()
            // The activity is checked before the cast because this can run while the fragment is
            // detached.
            if (activity != null) {
                (activity as MainActivity).setTopText("")
            }
            view?.findViewById<Banner>(R.id.ads_pager)?.visibility = View.GONE
            view?.findViewById<ProgressBar>(R.id.ads_progress)?.visibility = View.VISIBLE
        } else {
            // ads is non-null in this branch, so this only tests for emptiness.
            if (focusAds.isNullOrEmpty()) {
                adsBanner.g()
                if (activity != null) {
                    (activity as MainActivity).setTopText("")
                }
                view?.findViewById<Banner>(R.id.ads_pager)?.visibility = View.GONE
                view?.findViewById<ProgressBar>(R.id.ads_progress)?.visibility = View.GONE
            } else {
                view?.findViewById<Banner>(R.id.ads_pager)?.visibility = View.VISIBLE
                view?.findViewById<ProgressBar>(R.id.ads_progress)?.visibility = View.GONE
                adsBanner.g()
                if (activity != null) {
                    (activity as MainActivity).setTopText(appConfig?.splash_codes ?: "")
                }
                val images = ArrayList<String>()
                // Images are added in array order, so banner position i is focusAds[i] for the
                // click handler.
                focusAds!!.forEach { images.add(it.new_photo_big) }
                adsBanner.a(images).e()
            }
        }
    }

    /**
     * With no stored brands, an empty list is passed so the banner holds nothing. Otherwise one
     * picture per brand is passed in array order, which the brand click handler relies on.
     */
    fun showBrands() {
        brands = UserPrefs.getBrandInfo()?.brands
        if (brands == null || brands!!.isEmpty()) {
            brandBanner.a(ArrayList<String>())
        } else {
            val images = ArrayList<String>()
            for (b in brands!!) {
                images.add(b.picture)
            }
            brandBanner.a(images).e()
        }
    }

    /**
     * With null, only the whole bottom layout is shown or hidden according to shouldShow, and
     * existing rows stay. With an empty array, the layout is hidden. Otherwise all rows are
     * rebuilt with two ads per row: ads[2i] on the left and ads[2i + 1] on the right.
     */
    fun showBottomAds(ads: Array<BottomAd>?, shouldShow: Boolean) {
        if (ads == null) {
            view?.findViewById<LinearLayout>(R.id.bottom_layout)?.visibility = if (shouldShow) View.VISIBLE else View.GONE
            return
        }
        if (ads.isNotEmpty()) {
            bottomContent.removeAllViews()
            // last is the index of the final row. For 4 ads, last = 4 / 2 - 1 = 1, giving rows 0
            // and 1. For 5 ads, last = 5 / 2 = 2, giving rows 0 to 2, and row 2 has only a left
            // ad.
            val last = if (ads.size % 2 == 0) ads.size / 2 - 1 else ads.size / 2
            for (i in 0..last) {
                // Inflated without a parent. The row height comes from the layoutParams field
                // computed in onCreate.
                val layout = LayoutInflater.from(activity).inflate(R.layout.item_bottom_ads, null, false)
                bottomContent.addView(layout, layoutParams)
                if (ads.size > i * 2) {
                    // Glide is not called for an activity that is finishing.
                    if (!activity.isFinishing) {
                        var builderLeft = Glide.with(activity)
                            .load(ads[i * 2].image)
                        builderLeft.into(layout.findViewById<ImageView>(R.id.bottom_img_1))
                    }
                    // The ad is stored as the tag so the click listener reads the ad from the
                    // clicked view.
                    layout.findViewById<View>(R.id.bottom_img_1).tag = ads[i * 2]
                    layout.findViewById<View>(R.id.bottom_img_1).setOnClickListener {
                        val ad = it.tag as BottomAd

                        val map = HashMap<String, String>()
                        map["event_name"] = ad.name
                        MobclickAgent.onEvent(activity, "main_bottom_focus", map)

                        // A native ad with a url opens the "brand" scheme through ACTION_VIEW,
                        // with both cities and the address text, then returns. A native url with
                        // another scheme falls through, and the web branch below excludes native,
                        // so nothing opens.
                        if (ad.redirect_type == "native" && !ad.android_url.isNullOrEmpty()) {
                            val mainActivity = activity as MainActivity? ?: return@setOnClickListener
                            val uri = Uri.parse(ad.android_url)
                            if (uri.scheme != null && uri.scheme == "brand") {
                                val intent = Intent(Intent.ACTION_VIEW, uri)
                                val bundle = Bundle()
                                bundle.putSerializable("cur_city", mainActivity.curCity)
                                bundle.putSerializable("location_city", mainActivity.locCity)
                                intent.putExtras(bundle)
                                intent.putExtra("address_text", mainActivity.addressText)
                                startActivity(intent)
                                return@setOnClickListener
                            }
                        }
                        // Non-native ads with a url open in WebViewActivity with the ad name as
                        // title. An oauth2 redirect adds need_token.
                        if (!ad.android_url.isNullOrEmpty() && ad.redirect_type != "native") {
                            val intent = Intent(activity, WebViewActivity::class.java)
                            intent.putExtra("url_data", ad.android_url)
                            if (ad.redirect_type == "oauth2") {
                                intent.putExtra("need_token", true)
                            }

                            intent.putExtra("web_title", ad.name)
                            startActivity(intent)
                        }
                    }
                } else {
                    layout.findViewById<View>(R.id.bottom_layout_1).visibility = View.INVISIBLE
                    layout.findViewById<View>(R.id.bottom_img_1).visibility = View.INVISIBLE
                }

                // The right slot is empty on the last row when the count is odd. For 5 ads, row 2
                // asks for ads[5], which does not exist. INVISIBLE keeps the slot's space, so the
                // left tile keeps its width.
                if (ads.size > i * 2 + 1) {
                    if (!activity.isFinishing) {
                        var builderRight = Glide.with(activity)
                            .load(ads[i * 2 + 1].image)
                        builderRight.into(layout.findViewById<ImageView>(R.id.bottom_img_2))
                    }
                    layout.findViewById<View>(R.id.bottom_img_2).tag = ads[i * 2 + 1]
                    layout.findViewById<View>(R.id.bottom_img_2).setOnClickListener {
                        val ad = it.tag as BottomAd

                        val map = HashMap<String, String>()
                        map["event_name"] = ad.name
                        MobclickAgent.onEvent(activity, "main_bottom_focus", map)

                        if (ad.redirect_type == "native" && !ad.android_url.isNullOrEmpty()) {
                            val mainActivity = activity as MainActivity? ?: return@setOnClickListener
                            val uri = Uri.parse(ad.android_url)
                            if (uri.scheme != null && uri.scheme == "brand") {
                                val intent = Intent(Intent.ACTION_VIEW, uri)
                                val bundle = Bundle()
                                bundle.putSerializable("cur_city", mainActivity.curCity)
                                bundle.putSerializable("location_city", mainActivity.locCity)
                                intent.putExtras(bundle)
                                intent.putExtra("address_text", mainActivity.addressText)
                                startActivity(intent)
                                return@setOnClickListener
                            }
                        }
                        if (!ad.android_url.isNullOrEmpty() && ad.redirect_type != "native") {
                            val intent = Intent(activity, WebViewActivity::class.java)
                            intent.putExtra("url_data", ad.android_url)
                            if (ad.redirect_type == "oauth2") {
                                intent.putExtra("need_token", true)
                            }
                            intent.putExtra("web_title", ad.name)
                            startActivity(intent)
                        }
                    }
                } else {
                    layout.findViewById<View>(R.id.bottom_layout_2).visibility = View.INVISIBLE
                    layout.findViewById<View>(R.id.bottom_img_2).visibility = View.INVISIBLE
                }
                // Set after each row, so the container is visible once any row is added.
                bottomContent.visibility = View.VISIBLE
            }
        } else {
            // An empty array hides the whole bottom section.
            view?.findViewById<LinearLayout>(R.id.bottom_layout)?.visibility = View.GONE
        }
    }

    override fun onStart() {
        super.onStart()
        // Pairs with the g() call in onStop; g() is also called in onPause and whenever focus ads
        // are redrawn.
        adsBanner.f()
    }

    override fun onStop() {
        super.onStop()
        adsBanner.g()
    }


    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView, so normalView and specialView already exist when the listeners
        // below use them.
        bottomContent = view!!.findViewById(R.id.bottom_content)

        selfTipFlipper = view.findViewById(R.id.self_tip_flipper)
        selfTipFlipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_up))
        selfTipFlipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_up_out))
        // A tip change every 5000 ms takes effect only once showSelfTips calls startFlipping.
        selfTipFlipper.setFlipInterval(5000)

        // The top banner is full width with height 30/64 of the width. For 1080 px: 30 * 1080 / 64
        // = 506 after integer division.
        val imageWidth = displayMetrics.widthPixels
        val adLP = LinearLayout.LayoutParams(imageWidth, aspectNumerator * imageWidth / aspectDivisor)
        val adInnerLP = FrameLayout.LayoutParams(imageWidth, aspectNumerator * imageWidth / aspectDivisor)
        // The outer frame and the banner get the same size, so the frame fits the banner exactly.
        view.findViewById<FrameLayout>(R.id.search_ads_layout).layoutParams = adLP
        view.findViewById<Banner>(R.id.ads_pager).layoutParams = adInnerLP

        // The top banner gets the Glide-backed BannerImageLoader and a(true). The brand banner
        // below gets the same loader with a(false) and an extra d() call.
        adsBanner = view.findViewById(R.id.ads_pager)
        adsBanner.c()
        adsBanner.a(BannerImageLoader())
        adsBanner.a(b_2.a)
        adsBanner.a(true)
        adsBanner.a()
        adsBanner.b()

        brandBanner = view.findViewById(R.id.brand_pager)
        brandBanner.c()
        brandBanner.d()
        brandBanner.a(BannerImageLoader())
        brandBanner.a(b_2.a)
        brandBanner.a(false)
        brandBanner.b()

        // Opens the full brand list.
        view.findViewById<TextView>(R.id.more_brands_btn).setOnClickListener {
            MobclickAgent.onEvent(activity, "main_brand_more")
            startActivity(Intent(activity, BrandsActivity::class.java))
        }

        // The position is checked against brands, and a click outside that array is ignored.
        brandBanner.a(object : com.youth.banner.a.a_2 {
            override fun a(position: Int) {
                MobclickAgent.onEvent(activity, "main_brands")
                val brand = if (brands != null) {
                    if (position < brands!!.size) {
                        brands!![position]
                    } else null
                } else null
                if (brand != null) {
                    // A brand with a redirect url opens it in the web view. Otherwise
                    // BrandDetailActivity gets the id as a string.
                    if (brand.redirect_url.isNotEmpty()) {
                        startActivity(Intent(activity, WebViewActivity::class.java)
                                .putExtra("url_data", brand.redirect_url)
                                .putExtra("web_title", brand.name))
                    } else {
                        startActivity(Intent(activity, BrandDetailActivity::class.java)
                                .putExtra("brand_id", brand.id.toString()))
                    }
                }
            }
        })
        // Same bounds check against focusAds. A valid click logs an analytics event, a tracking
        // event and then navigates.
        adsBanner.a(object : com.youth.banner.a.a_2 {
            override fun a(position: Int) {
                val ad = if (focusAds != null) {
                    if (position < focusAds!!.size) {
                        focusAds!![position]
                    } else null
                } else null
                ad?.let {
                    val map = HashMap<String, String>()
                    map["event_id"] = it.code
                    map["event_name"] = it.title
                    MobclickAgent.onEvent(activity, "main_top_focus", map)

                    // The tracking event is sent only while a host activity is attached.
                    if ((activity as MainActivity?) != null) {
                        // The member part is either "&memberid=" followed by the user code, or
                        // empty when no user is loaded.
                        val memberid = if (user != null) "&memberid=${user!!.code}" else ""
                        val eventcode = (it.code)
                        val devicekey = buildDeviceKey(this@SearchFragment)
                        val devicedatetime = collectFormat.format(Date())
                        val versionnumber = AppUtils.getAppVersionName(activity)
                        MainActivity.trackEvent("FocusMap", memberid, eventcode, devicekey, devicedatetime, versionnumber)
                    }

                    // A url takes priority and opens the web view, with need_token for oauth2.
                    // Without a url, a non-empty activity code opens ActDetailActivity with both
                    // cities.
                    if (!it.android_url.isNullOrEmpty()) {
                        val intent = Intent(activity, WebViewActivity::class.java)
                        intent.putExtra("url_data", it.android_url)
                        if (it.redirect_type == "oauth2") {
                            intent.putExtra("need_token", true)
                        }
                        startActivity(intent)
                    } else {
                        val eventCode = it.activity
                        if (!eventCode.isNullOrEmpty()) {
                            val intent = Intent(activity, ActDetailActivity::class.java)
                            if (activity != null) {
                                val extras = Bundle()
                                extras.putSerializable("cur_city_item", (activity as MainActivity).curCity)
                                extras.putSerializable("loc_city_item", (activity as MainActivity).locCity)
                                intent.putExtras(extras)
                            }
                            intent.putExtra("event_code", eventCode)
                            activity.startActivity(intent)
                        }
                    }
                }
            }
        })

        // Calls f() on ACTION_UP and g() for every other action. Returning false leaves the scroll
        // view to handle the touch normally.
        view.findViewById<ScrollView>(R.id.main_scroll).setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_UP -> adsBanner.f()
                else -> adsBanner.g()
            }
            false
        }

        // The pager is given its adapter and the stored page below. Its page listener and both tab
        // click handlers keep tab selection and MainActivity.orderTab in step.
        orderPager = view.findViewById(R.id.order_pager)
        orderPager.requestDisallowInterceptTouchEvent(true)
        orderPager.adapter = OrderPagerAdapter()

        specialCheck = view.findViewById(R.id.special_order_tab)
        normalCheck = view.findViewById(R.id.normal_order_tab)

        // MainActivity.orderTab 0 selects the normal tab; any other value selects the special tab.
        if (activity != null) {
            if ((activity as MainActivity).orderTab == 0) {
                normalCheck.isSelected = true
                specialCheck.isSelected = false
            } else {
                normalCheck.isSelected = false
                specialCheck.isSelected = true
            }
        } else {
            normalCheck.isSelected = false
            specialCheck.isSelected = true
        }
        val orderTab = if (activity != null) (activity as MainActivity).orderTab else 0
        orderPager.currentItem = orderTab
        orderPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // The page is stored on MainActivity so a rebuilt view reopens the same tab.
            override fun onPageSelected(position: Int) {
                (activity as MainActivity?)?.orderTab = position
                if (position == 0) {
                    normalCheck.isSelected = true
                    specialCheck.isSelected = false
                } else {
                    normalCheck.isSelected = false
                    specialCheck.isSelected = true
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        // A tab click changes the pager only when that tab is not already selected. onPageSelected
        // then stores the new orderTab.
        view.findViewById<TextView>(R.id.normal_order_tab).setOnClickListener {
            if (!normalCheck.isSelected) {
                normalCheck.isSelected = true
                specialCheck.isSelected = false
                orderPager.currentItem = 0
            }
        }
        view.findViewById<TextView>(R.id.special_order_tab).setOnClickListener {
            if (!specialCheck.isSelected) {
                specialCheck.isSelected = true
                normalCheck.isSelected = false
                orderPager.currentItem = 1
            }
        }
    }


    /**
     * Builds both booking pages and wires all their buttons, the brand dialog, theme-dependent
     * button styling, the keyword and city labels and, when no city has been located yet, a
     * one-time location request.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_search, container, false)
        // Inflated with a null parent so OrderPagerAdapter can add them to the pager itself.
        normalView = LayoutInflater.from(activity).inflate(R.layout.item_order_pager_normal, null, false)
        specialView = LayoutInflater.from(activity).inflate(R.layout.item_order_pager_special, null, false)

        // Starts a hotel search with the state held on MainActivity. A current city whose code is
        // empty shows noticeDialog instead. A null current city is not blocked.
        normalView.findViewById<View>(R.id.n_search_start_btn)?.setOnClickListener {
            MobclickAgent.onEvent(activity, "book_main_search")
            (activity as MainActivity?)?. let {
                if (it.curCity != null && it.curCity!!.code.isNullOrEmpty()) {
                    noticeDialog.show()
                    return@let
                }
                val intent = Intent(activity, HotelListActivity::class.java)
                val bundle = Bundle()
                bundle.putSerializable("city_item", it.curCity)
                bundle.putSerializable("loc_city_item", it.locCity)
                bundle.putSerializable("sel_brand", it.selectedBrands)
                intent.putExtra("key", it.searchKey)
                intent.putExtra("redirect_type", it.redirectType)
                intent.putExtra("lat", it.latitude)
                intent.putExtra("lng", it.longitude)
                // favor_sort is attached only for a loaded user with a non-empty favor_sort, and
                // only while cityChanged is false. onActivityResult sets cityChanged after any
                // city or filter result.
                if (user != null && appConfig != null && appConfig!!.favor_sort != null
                        && appConfig!!.favor_sort != "" && it.cityChanged.not()) {
                    intent.putExtra("", appConfig!!.favor_sort)
                }
                intent.putExtra("address_text", it.addressText)
                // The normal page always searches with the default booking type. The special page
                // sends currentOrderType instead.
                intent.putExtra("hotel_type", Constants.BookingType.defaultType)
                intent.putExtra("is_poi_search", it.isPoiSearch)
                intent.putExtras(bundle)
                startActivity(intent)
            }
        }

        specialView.findViewById<View>(R.id.s_search_start_btn)?.setOnClickListener {
            MobclickAgent.onEvent(activity, "book_main_search")
            (activity as MainActivity?)?. let {
                if (it.curCity != null && it.curCity!!.code.isNullOrEmpty()) {
                    noticeDialog.show()
                    return@let
                }
                val intent = Intent(activity, HotelListActivity::class.java)
                val bundle = Bundle()
                bundle.putSerializable("city_item", it.curCity)
                bundle.putSerializable("loc_city_item", it.locCity)
                bundle.putSerializable("sel_brand", it.selectedBrands)
                intent.putExtra("key", it.searchKey)
                intent.putExtra("redirect_type", it.redirectType)
                intent.putExtra("lat", it.latitude)
                intent.putExtra("lng", it.longitude)
                if (user != null && appConfig != null && appConfig!!.favor_sort != null
                        && appConfig!!.favor_sort != "" && it.cityChanged.not()) {
                    intent.putExtra("", appConfig!!.favor_sort)
                }
                intent.putExtra("address_text", it.addressText)
                // Sends the clock mode that updateOrderTabs last applied.
                intent.putExtra("hotel_type", currentOrderType)
                intent.putExtra("is_poi_search", it.isPoiSearch)
                intent.putExtras(bundle)
                startActivity(intent)
            }
        }

        normalView.findViewById<View>(R.id.n_date_layout)?.setOnClickListener {
            MobclickAgent.onEvent(activity, "book_main_date_choice")
            dateChoiceDialog.show()
        }

        // Opens the filter screen for the current city with the keyword shown on this page. The
        // result returns through filterRequestCode.
        normalView.findViewById<View>(R.id.n_filter_layout)?.setOnClickListener {
            MobclickAgent.onEvent(activity, "book_main_area_choice")
            (activity as MainActivity?)?. let {
                if (it.curCity != null && it.curCity!!.code.isNullOrEmpty()) {
                    noticeDialog.show()
                    return@let
                }
                val intent = Intent(activity, SearchFilterActivity::class.java)
                val bundle = Bundle()
                bundle.putSerializable("city_item", it.curCity)
                intent.putExtras(bundle)
                intent.putExtra("key", normalView.findViewById<TextView>(R.id.n_main_key_text).text.toString())
                startActivityForResult(intent, filterRequestCode)
            }
        }

        specialView.findViewById<View>(R.id.s_filter_layout)?.setOnClickListener {
            MobclickAgent.onEvent(activity, "book_main_area_choice")
            (activity as MainActivity?)?. let {
                if (it.curCity != null && it.curCity!!.code.isNullOrEmpty()) {
                    noticeDialog.show()
                    return@let
                }
                val intent = Intent(activity, SearchFilterActivity::class.java)
                val bundle = Bundle()
                bundle.putSerializable("city_item", it.curCity)
                intent.putExtras(bundle)
                intent.putExtra("key", specialView.findViewById<TextView>(R.id.s_main_key_text).text.toString())
                startActivityForResult(intent, filterRequestCode)
            }
        }

        // Both pages share one brand dialog, preselected with MainActivity.selectedBrands.
        specialView.findViewById<View>(R.id.s_brand_layout)?.setOnClickListener {
            MobclickAgent.onEvent(activity, "book_main_brand_choice")
            (activity as MainActivity?)?. let {
                brandDialog.setSelBrand(it.selectedBrands)
                brandDialog.show()
            }
        }

        normalView.findViewById<View>(R.id.n_brand_layout)?.setOnClickListener {
            MobclickAgent.onEvent(activity, "book_main_brand_choice")
            (activity as MainActivity?)?. let {
                brandDialog.setSelBrand(it.selectedBrands)
                brandDialog.show()
            }
        }

        normalView.findViewById<View>(R.id.n_city_layout)?.setOnClickListener {
            MobclickAgent.onEvent(activity, "book_main_city_choice")
            (activity as MainActivity?)?. let {
                val intent = Intent(activity, CityChoiceActivity::class.java)
                val data = Bundle()
                data.putSerializable("city_item", it.curCity)
                data.putSerializable("loc_city_item", it.locCity)
                intent.putExtras(data)
                intent.putExtra("hotel_type", Constants.BookingType.defaultType)
                startActivityForResult(intent, cityRequestCode)
            }
        }

        // Unlike the normal page, the special page passes no city bundle, only the current mode as
        // hotel_type.
        specialView.findViewById<View>(R.id.s_city_layout)?.setOnClickListener {
            MobclickAgent.onEvent(activity, "book_main_city_choice")
            val intent = Intent(activity, CityChoiceActivity::class.java)
            intent.putExtra("hotel_type", currentOrderType)
            startActivityForResult(intent, cityRequestCode)
        }


        // The selection map replaces MainActivity.selectedBrands through clear then putAll. Names
        // are joined with commas and the trailing comma is dropped: "A,B," becomes "A,B". An empty
        // selection clears both labels. needRefresh is set in both cases.
        brandDialog = HotelBrandDialog(activity) { selectedBrands ->
            (activity as MainActivity?)?.let { main ->
                if (selectedBrands.size > 0) {
                    val values = selectedBrands.values
                    val builder = StringBuilder()
                    for (p in values) {
                        builder.append(p.name).append(",")
                    }
                    normalView.findViewById<TextView>(R.id.n_main_brand_text).text = builder.substring(0, builder.length - 1)
                    specialView.findViewById<TextView>(R.id.s_main_brand_text).text = builder.substring(0, builder.length - 1)
                    main.selectedBrands.clear()
                    main.selectedBrands.putAll(selectedBrands)
                } else {
                    main.selectedBrands.clear()
                    normalView.findViewById<TextView>(R.id.n_main_brand_text).text = ""
                    specialView.findViewById<TextView>(R.id.s_main_brand_text).text = ""
                }
                main.needRefresh = true
            }
        }

        // Themed button height is the width minus act_padings, times 10/57. For example, (1080 -
        // 60) * 10 / 57 = 178.
        val height = (displayMetrics.widthPixels - resources.getDimensionPixelSize(R.dimen.act_padings)) * 10 / 57
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height)

        // Fixed button height used only by the default style.
        val originHeight = resources.getDimensionPixelSize(R.dimen.origin_btn_height)
        val originLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, originHeight)

        // The three themed styles clear the text, set a theme drawable and use the width-based
        // height. The default style keeps the label with the fixed height.
        if (AppUtils.isMeryTheme()) {
            normalView.findViewById<TextView>(R.id.n_search_start_btn).text = ""
            normalView.findViewById<View>(R.id.n_search_start_btn)?.setBackgroundResource(R.drawable.search_mery_btn)
            normalView.findViewById<View>(R.id.n_search_start_btn)?.layoutParams = layoutParams

            specialView.findViewById<TextView>(R.id.s_search_start_btn).text = ""
            specialView.findViewById<View>(R.id.s_search_start_btn)?.setBackgroundResource(R.drawable.search_mery_btn)
            specialView.findViewById<View>(R.id.s_search_start_btn)?.layoutParams = layoutParams

        } else if (AppUtils.isNewTheme()) {
            normalView.findViewById<TextView>(R.id.n_search_start_btn).text = ""
            normalView.findViewById<View>(R.id.n_search_start_btn)?.setBackgroundResource(R.drawable.search_new_btn)
            normalView.findViewById<View>(R.id.n_search_start_btn)?.layoutParams = layoutParams

            specialView.findViewById<TextView>(R.id.s_search_start_btn).text = ""
            specialView.findViewById<View>(R.id.s_search_start_btn)?.setBackgroundResource(R.drawable.search_new_btn)
            specialView.findViewById<View>(R.id.s_search_start_btn)?.layoutParams = layoutParams
        } else if (AppUtils.isYearTheme()) {
            normalView.findViewById<TextView>(R.id.n_search_start_btn).text = ""
            normalView.findViewById<View>(R.id.n_search_start_btn)?.setBackgroundResource(R.drawable.search_year_btn)
            normalView.findViewById<View>(R.id.n_search_start_btn)?.layoutParams = layoutParams

            specialView.findViewById<TextView>(R.id.s_search_start_btn).text = ""
            specialView.findViewById<View>(R.id.s_search_start_btn)?.setBackgroundResource(R.drawable.search_year_btn)
            specialView.findViewById<View>(R.id.s_search_start_btn)?.layoutParams = layoutParams

        } else {
            normalView.findViewById<TextView>(R.id.n_search_start_btn).text = getString(R.string.label_search_now)
            normalView.findViewById<View>(R.id.n_search_start_btn)?.setBackgroundResource(R.drawable.origin_red_shadow_btn)
            normalView.findViewById<View>(R.id.n_search_start_btn)?.layoutParams = originLayoutParams

            specialView.findViewById<TextView>(R.id.s_search_start_btn).text = getString(R.string.label_search_now)
            specialView.findViewById<View>(R.id.s_search_start_btn)?.setBackgroundResource(R.drawable.origin_red_shadow_btn)
            specialView.findViewById<View>(R.id.s_search_start_btn)?.layoutParams = originLayoutParams

        }

        // Restores the keyword from MainActivity, or shows empty text when detached.
        normalView.findViewById<TextView>(R.id.n_main_key_text).text = if (activity != null) {
            (activity as MainActivity).searchKey
        } else ""
        specialView.findViewById<TextView>(R.id.s_main_key_text).text = if (activity != null) {
            (activity as MainActivity).searchKey
        } else ""


        (activity as MainActivity?)?.let { main ->
            if (main.locCity == null) {
                // needLocation is cleared before the one-shot request starts, so it runs once per
                // activity. It asks for high accuracy, an address and a wifi scan with mock
                // locations off, and delivers results to MainActivity.locationListener.
                if (main.needLocation) {
                    main.needLocation = false
                    main.locationClient = AMapLocationClient(main.applicationContext)
                    val option = AMapLocationClientOption()
                    option.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
                    option.isNeedAddress = true
                    option.isOnceLocation = true
                    option.isWifiActiveScan = true
                    option.isMockEnable = false
                    option.interval = 2000.toLong()
                    main.locationClient!!.setLocationListener(main.locationListener)
                    main.locationClient!!.setLocationOption(option)
                    main.locationClient!!.startLocation()
                }
                // While no city is located, the stored history city is shown on both pages.
                // loadCity's result is force-unwrapped here.
                main.curCity = CityLoader.loadCity(activity, UserPrefs.getHistoryCityCode(), true)
                normalView.findViewById<TextView>(R.id.n_main_city_text).text = main.curCity!!.name
                specialView.findViewById<TextView>(R.id.s_main_city_text).text = main.curCity!!.name
            } else {
                // With a located city, the last location is applied through updateLocation.
                updateLocation(main.lastLocation, main.locCity)
            }

            // Restores the selected brand names into both pages using the same join and trailing
            // comma trim as the dialog callback.
            val brandNames = StringBuilder()
            if (main.selectedBrands.isNotEmpty()) {
                for (e in main.selectedBrands.values) {
                    brandNames.append(e.name).append(",")
                }
                normalView.findViewById<TextView>(R.id.n_main_brand_text).text = brandNames.substring(0, brandNames.length - 1)
                specialView.findViewById<TextView>(R.id.s_main_brand_text).text = brandNames.substring(0, brandNames.length - 1)
            }

        }
        return rootView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        (activity as MainActivity?)?. let {
            // A chosen city is stored and read back through getHistoryCityCode. The keyword,
            // redirect type, coordinates and POI flag are reset so a later search does not reuse
            // the previous city's query.
            if (requestCode == cityRequestCode && resultCode == Activity.RESULT_OK && data != null) {
                UserPrefs.setCityCode(data.getStringExtra("city_code"))
                it.curCity = CityLoader.loadCity(activity, UserPrefs.getHistoryCityCode(), true)
                it.searchKey = ""
                it.redirectType = Constants.BookingType.noRedirectType
                it.latitude = 0.0
                it.longitude = 0.0
                it.isPoiSearch = false
                // Marks the city as changed, which stops searches from attaching favor_sort.
                it.cityChanged = true
                normalView.findViewById<TextView>(R.id.n_main_city_text).text = it.curCity!!.name
                specialView.findViewById<TextView>(R.id.s_main_city_text).text = it.curCity!!.name
                normalView.findViewById<TextView>(R.id.n_main_key_text).text = ""
                specialView.findViewById<TextView>(R.id.s_main_key_text).text = ""
            } else if (requestCode == filterRequestCode && resultCode == Activity.RESULT_OK && data != null) {
                // A filter result copies keyword, search type, coordinates and POI flag onto
                // MainActivity. Missing extras default to the default type, 0.0 and false. It also
                // marks cityChanged.
                it.searchKey = data.getStringExtra("search_key")
                it.redirectType = data.getIntExtra("search_type", Constants.BookingType.defaultType)
                it.latitude = data.getDoubleExtra("search_lat", 0.toDouble())
                it.longitude = data.getDoubleExtra("search_lng", 0.toDouble())
                it.cityChanged = true
                it.isPoiSearch = data.getBooleanExtra("is_poi_search", false)
                normalView.findViewById<TextView>(R.id.n_main_key_text).text = it.searchKey
                specialView.findViewById<TextView>(R.id.s_main_key_text).text = it.searchKey
            }
        }
    }

    /**
     * Reads stay dates at indices 1 and 2 and the special date at index 1, so both arrays must
     * hold enough entries. The night count is daysBetween of the two stay dates.
     */
    private fun refreshDates() {
        val dates = UserPrefs.getStayDates()
        val date1 = dates[1]
        normalView.findViewById<TextView>(R.id.n_date_1).text = AppUtils.formatDate(date1, "")
        val date2 = dates[2]
        normalView.findViewById<TextView>(R.id.n_date_2).text = AppUtils.formatDate(date2, "")
        val days = AppUtils.daysBetween(date1, date2)
        normalView.findViewById<TextView>(R.id.n_day).text = days.toString() + ""
        val sDates = UserPrefs.getSpecialDates()
        val date = sDates[1]
        specialView.findViewById<TextView>(R.id.date_s).text = AppUtils.formatDate(date, "")
    }

    /**
     * Day and promotion show the start layout. Night and early show the wait layout with their own
     * texts, and the countdown is filled by updateWaitTime. Night shares the promotion title and
     * early shares the hour title. It uses view!!, so it only works while the view exists, as it
     * does between onResume and onPause.
     */
    private fun updateOrderTabs() {
        when (currentOrderType) {
            dayOrderType -> {
                specialView.findViewById<View>(R.id.start_layout)?.visibility = View.VISIBLE
                specialView.findViewById<View>(R.id.wait_layout)?.visibility = View.GONE
                view!!.findViewById<TextView>(R.id.special_order_tab).text =
                        buildTwoLineTitle(getString(R.string.label_hour_order), getString(R.string.label_hour_time))
            }
            promotionOrderType -> {
                specialView.findViewById<View>(R.id.start_layout)?.visibility = View.VISIBLE
                specialView.findViewById<View>(R.id.wait_layout)?.visibility = View.GONE
                view!!.findViewById<TextView>(R.id.special_order_tab).text =
                        buildTwoLineTitle(getString(R.string.label_promotion_order), getString(R.string.label_promotion_time))
            }
            nightOrderType -> {
                specialView.findViewById<View>(R.id.start_layout)?.visibility = View.GONE
                specialView.findViewById<View>(R.id.wait_layout)?.visibility = View.VISIBLE
                specialView.findViewById<TextView>(R.id.wait_desp_text).text = getString(R.string.label_night_wait)
                specialView.findViewById<TextView>(R.id.special_desp_text).text = getString(R.string.label_night_desp)
                view!!.findViewById<TextView>(R.id.special_order_tab).text =
                        buildTwoLineTitle(getString(R.string.label_promotion_order), getString(R.string.label_promotion_time))
            }
            earlyOrderType -> {
                specialView.findViewById<View>(R.id.start_layout)?.visibility = View.GONE
                specialView.findViewById<View>(R.id.wait_layout)?.visibility = View.VISIBLE
                specialView.findViewById<TextView>(R.id.wait_desp_text).text = getString(R.string.label_hour_wait)
                specialView.findViewById<TextView>(R.id.special_desp_text).text = getString(R.string.label_hour_desp)
                view!!.findViewById<TextView>(R.id.special_order_tab).text =
                        buildTwoLineTitle(getString(R.string.label_hour_order), getString(R.string.label_hour_time))
            }
        }
    }

    /**
     * Counts down to 08:00 in early mode and to 18:00 in night mode; other modes give 0. Example:
     * at 17:30 in night mode, 18:00 minus now is 1,800,000 ms before the offset is removed.
     */
    private fun updateWaitTime() {
        // the zone offset is taken off so that the formatter prints the remaining time as a duration
        val waitMillis = when (currentOrderType) {
            earlyOrderType -> startCalendar!!.time.time - System.currentTimeMillis() - startCalendar!![Calendar.ZONE_OFFSET]
            nightOrderType -> endCalendar!!.time.time - System.currentTimeMillis() - endCalendar!![Calendar.ZONE_OFFSET]
            else -> 0L
        }
        specialView.findViewById<TextView>(R.id.wait_time_text).text = timeFormat.format(waitMillis)
    }

    /**
     * Does nothing without a location or a city name. On the first fix while isLocatingCity is
     * set, it shows the located city, resets the redirect type and clears the flag. Later calls
     * show curCity, which must be non-null. Either way addressText becomes "city,district,street".
     */
    fun updateLocation(location: AMapLocation?, city: City?) {
        if (null == location || location.city == null) {
            return
        } else {
            (activity as MainActivity?)?. let {
                if (it.isLocatingCity && city != null) {
                    normalView.findViewById<TextView>(R.id.n_main_city_text).text = city.name
                    specialView.findViewById<TextView>(R.id.s_main_city_text).text = city.name
                    it.redirectType = Constants.BookingType.noRedirectType
                    it.isLocatingCity = false
                } else {
                    normalView.findViewById<TextView>(R.id.n_main_city_text).text = it.curCity!!.name
                    specialView.findViewById<TextView>(R.id.s_main_city_text).text = it.curCity!!.name
                }
                it.addressText = "${location.city},${location.district},${location.street}"
            }
        }

    }

    /**
     * Rebuilds the tip flipper from scratch. Null or empty input hides it. Each tip becomes one
     * page that opens SelfServiceActivity with its order code, and flipping runs only with more
     * than one tip.
     */
    fun showSelfTips(selfTips: Array<SelfTip>?) {
        view?.findViewById<ViewFlipper>(R.id.self_tip_flipper)?.removeAllViews()
        if (selfTips == null || selfTips.isEmpty()) {
            view?.findViewById<ViewFlipper>(R.id.self_tip_flipper)?.visibility = View.GONE
            return
        }
        for (i in selfTips.indices) {
            val tip = selfTips[i]
            // This local view shadows the fragment's view, so the flipper below is reached through
            // this.view.
            val view = LayoutInflater.from(activity).inflate(R.layout.item_self_tip, null, false)
            view.findViewById<TextView>(R.id.self_tip_tip_text).text = tip.desp
            view.findViewById<TextView>(R.id.self_tip_desp_text).text = tip.hotel_name
            view.findViewById<TextView>(R.id.self_tip_btn_text).text = tip.tip
            view.findViewById<View>(R.id.self_content).tag = tip
            // The button text is hidden for tips with an empty tip string.
            view.findViewById<View>(R.id.self_tip_btn_text).visibility = if (tip.tip.isNullOrEmpty()) View.GONE else View.VISIBLE
            view.findViewById<View>(R.id.self_content).setOnClickListener {
                val self = it.tag as SelfTip?
                self?.let {
                    MobclickAgent.onEvent(activity, "main_self_select")
                    val intent = Intent(activity, SelfServiceActivity::class.java)
                    intent.putExtra("order_code", it.order_code)
                    startActivity(intent)
                }
            }
            this.view?.findViewById<ViewFlipper>(R.id.self_tip_flipper)?.addView(view)
        }
        view?.findViewById<ViewFlipper>(R.id.self_tip_flipper)?.visibility = View.VISIBLE
        if (selfTips.size > 1) {
            view?.findViewById<ViewFlipper>(R.id.self_tip_flipper)?.startFlipping()
        } else {
            view?.findViewById<ViewFlipper>(R.id.self_tip_flipper)?.stopFlipping()
        }
    }

    /**
     * Has two fixed pages backed by the same two view instances. A view that is still attached
     * cannot be added again, so destroyItem must remove it before instantiateItem adds it back.
     */
    private inner class OrderPagerAdapter : PagerAdapter() {

        override fun getCount(): Int {
            return 2
        }

        /**
         * Returns the view itself as the page key, which isViewFromObject compares by identity.
         */
        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            val orderView = when (position) {
                0 -> {
                    collection.addView(normalView)
                    normalView
                }
                else -> {
                    collection.addView(specialView)
                    specialView
                }
            }
            return orderView
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
            when (position) {
                0 -> collection.removeView(normalView)
                else -> collection.removeView(specialView)
            }
        }
    }

    /**
     * Loads each banner path, here an image url from the lists above, into the given ImageView
     * through Glide with default request options.
     */
    class BannerImageLoader : com.youth.banner.b.a_2() {
        override fun a(context: Context, path: Any, imageView: ImageView) {
            Glide.with(context).load(path).apply(RequestOptions()).into(imageView)
        }
    }

    companion object {
        private var pageName = "SearchFragment"
        /**
         * The early and night modes use the fixed numbers given here, while the other modes come
         * from Constants.BookingType. All four feed the when branches above.
         */
        private val defaultOrderType = Constants.BookingType.defaultType
        private var earlyOrderType = 2162688
        private var dayOrderType = Constants.BookingType.dayType
        private var nightOrderType = 2228224
        private var promotionOrderType = Constants.BookingType.promotionType
        /**
         * These request codes tell the two result types apart in onActivityResult.
         */
        private var cityRequestCode = 0x114
        private var filterRequestCode = 0x115
        /**
         * The what value of every tick in the refresh loop.
         */
        private var refreshMessage = 0x234

        /**
         * Top banner height ratio: aspectNumerator / aspectDivisor of the screen width.
         */
        private var aspectDivisor = 64
        private var aspectNumerator = 30

        /**
         * Builds a random digit prefix followed by the telephony device id.
         */
        private fun buildDeviceKey(searchFragment: SearchFragment): String {
            val tm = searchFragment.activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val imei = tm.deviceId
            val ra = (Math.random() * 10).toInt()
            val rb = (Math.random() * 10).toInt()
            // The third part is the distance of ra + rb from 10. For ra = 3 and rb = 4, the sum 7
            // gives 3 and the prefix is "343". For ra = 6 and rb = 9, it gives "695". When both
            // are 0, the third part is 10, so the prefix has four characters.
            val randomNumber = "" + ra + rb + if (ra + rb <= 10) 10 - (ra + rb) else ra + rb - 10

            return randomNumber + imei
        }

        /**
         * Joins title and desp with a newline and shrinks the newline and desp to 0.6 size. For
         * "AB" and "CD", the text "AB\nCD" has the span from 2 to 5.
         */
        private fun buildTwoLineTitle(title: String, desp: String): Spanned {
            val span = SpannableStringBuilder()
            span.append(title).append("\n").append(desp)
            span.setSpan(RelativeSizeSpan(0.6f), title.length, title.length + desp.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return span
        }
    }

}
