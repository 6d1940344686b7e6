/*
 * Shows one hotel's rooms and lets the user book, favourite or share it. onCreate gets the hotel
 * code from a deep link, a router extra or a plain extra, wires a RoomAdapter to dialogs and
 * listeners, and builds the API services. Loading is a chain of calls: setupToolbar fetches hotel
 * info, HotelInfoCallback stores it and calls loadHotelRooms, and the room callbacks push hotel,
 * rooms, isBtg and banner data into the adapter through setRooms, then log a page view. Booking
 * goes through bookRoom and selectRoom, which use the shared loading flag to block repeat taps
 * while a room-info request runs; roomInfoCallback then opens the order screen.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import com.google.gson.Gson
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.umeng.socialize.UMShareAPI
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.UrlRouter
import com.lorrelix.homeinn.adapter.RoomAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.data.PreferenceManager
import com.lorrelix.homeinn.dialog.CtfDialog
import com.lorrelix.homeinn.dialog.DateChoiceDialog
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.MemberPriceDialog
import com.lorrelix.homeinn.dialog.PreferentialDetailDialog
import com.lorrelix.homeinn.dialog.ShareDialog
import com.lorrelix.homeinn.dialog.TellDialog
import com.lorrelix.homeinn.dialog.TicketDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.BusService
import com.lorrelix.homeinn.model.DailyPrices
import com.lorrelix.homeinn.model.HotelInfo
import com.lorrelix.homeinn.model.HourRoomType
import com.lorrelix.homeinn.model.LoginData
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.util.ActivityHelper
import com.lorrelix.homeinn.util.DateManager
import com.lorrelix.homeinn.util.Utils
import kotlinx.android.synthetic.main.activity_hotel_room.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

/**
 * Hotel room screen. onCreate wires the views once, loadData (called by the base class) and
 * onResume start loading, and the Retrofit callbacks below update the shared fields and the
 * adapter on the main thread.
 */
class HotelRoomActivity : BaseActivity() {
    private lateinit var preferenceManager: PreferenceManager
    private lateinit var dataManager: DataManager
    /**
     * Set from the intent before the hotel code is checked, so it is always initialised, even on
     * the early-return path.
     */
    private lateinit var hotelName: String
    /**
     * Only assigned once a code has been found; onResume and the loaders depend on this, so
     * isInitialized is checked before any request uses it.
     */
    private lateinit var hotelCode: String

    /**
     * These three are copied from HotelInfoCallback and read only by the analytics events at the
     * end of the class.
     */
    private var brandCategory: String = ""
    private var brand: String = ""
    private var tags: String = ""

    /**
     * Recomputed from the adapter after every room response and sent in trackPageView; they keep
     * their defaults until the first response arrives.
     */
    private var lowestPrice: String = "0"
    private var scoreSupport: String = "否"

    /**
     * Filled by selectRoom and subtitle just before trackBooking reads them, so they always
     * describe the most recent booking tap.
     */
    private var roomName: String = ""
    private var priceCode: String = ""
    private var priceName: String = ""

    /**
     * True while a room-info request started by selectRoom is in flight; bookRoom ignores taps
     * until roomInfoCallback clears it.
     */
    private var loading = false

    /**
     * Login data for the current token, reloaded in loadRooms; one of the sources of the must_pay
     * flag.
     */
    private var payRule: LoginData? = null

    private var hotel: HotelInfo? = null
    private var selectedRoom: HourRoomType? = null

    private var user: UserInfo? = null
    /**
     * An empty array is what tells loadRooms to fetch rooms again, so the login redirects and the
     * date dialog clear it on purpose.
     */
    private var rooms: Array<HourRoomType> = arrayOf()
    /**
     * Taken from the room response and passed to the adapter as 1 or 0; reset to false before each
     * response is parsed.
     */
    private var isBtg = false

    private var bannerInfo: HourRoomType.BannerInfo? = null
    private var sellBanner: HourRoomType.SellBanner? = null

    private lateinit var tellDialog: TellDialog
    private lateinit var shareDialog: ShareDialog
    private lateinit var dateChoiceDialog: DateChoiceDialog
    private lateinit var memberDialog: MemberPriceDialog
    private lateinit var detailDialog: PreferentialDetailDialog
    private lateinit var ctfDialog: CtfDialog
    private lateinit var ticketDialog: TicketDialog

    /**
     * Index into selectedRoom.sale for the chosen price; -1 is treated by subtitle as the
     * member-price row.
     */
    private var salePos: Int = -1
    /**
     * The bookType from the adapter, sent to the server as kind and to the order screen as
     * submit_type.
     */
    private var submitType: Int = 0

    private var saleCode: String? = null
    private var discountName: String? = null

    private lateinit var metrics: DisplayMetrics

    /**
     * Running sum of scroll deltas, used instead of querying the list; every code path that
     * scrolls the list to position 0 also resets it to 0.
     */
    private var scrollY = 0

    private var isSellBannerReturn = false

    private var hoursInfo: ApiResponse.HoursInfo? = null
    private var rightInfo: ApiResponse.RightInfo? = null

    private lateinit var toast: HomeInnToastDialog
    private lateinit var progressDialog: HomeInnProgressDialog
    private var listNotification: ApiResponse.ListNotification? = null

    /**
     * Picks the request shape in loadHotelRooms and selectRoom: 0 and 3 use getHotelRoom, 1 uses
     * the hour-room endpoint; other values send no room request.
     */
    private var saleType = 0

    private lateinit var hotelApi: HotelAPIService
    private lateinit var userApi: UserAPIService

    /**
     * Nullable because onCreate can return before it is built, when no hotel code was found.
     */
    private var roomAdapter: RoomAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        preferenceManager = PreferenceManager(this@HotelRoomActivity)
        dataManager = DataManager(this)
        progressDialog = HomeInnProgressDialog(this@HotelRoomActivity)
        toast = HomeInnToastDialog(this@HotelRoomActivity)
        ticketDialog = TicketDialog(this@HotelRoomActivity)

        // A missing extra becomes an empty string; the deep-link branch below may overwrite it.
        hotelName = intent.getStringExtra("hotel_name") ?: ""
        // Deep-link data wins, then the router flag, then the plain extra. The router branch reads
        // the key hotelcode rather than hotel_code.
        val hotelCode = when {
            intent.data != null -> {
                hotelName = intent.data?.getQueryParameter("hotel_name")
                        ?: ""
                intent.data?.getQueryParameter("hotel_code")
            }
            intent.hasExtra("from_router") && intent.getBooleanExtra(
                    "from_router",
                    false
            ) -> {
                ActivityHelper.markFromRouter(this@HotelRoomActivity)
                intent.getStringExtra("hotelcode")
            }
            else -> intent.getStringExtra("hotel_code")
        }

        // An absent or empty hotel_dis extra both give an empty string for the adapter.
        val hotelDis = if (intent.getStringExtra("hotel_dis").isNullOrEmpty())
            "" else intent.getStringExtra("hotel_dis")

        // With no code the screen cannot load anything, so it shows an error toast that goes back
        // when dismissed and returns before setContentView. The create-end instrumentation call is
        // repeated here so the trace started at the top is closed on this path too.
        if (hotelCode == null) {
            toast.show("酒店信息错误") {
                onBackPressed()
            }
            NBSAppInstrumentation.activityCreateEndIns()
            return
        }
        this.hotelCode = hotelCode
        setContentView(R.layout.activity_hotel_room)

        saleType = intent.getIntExtra("sale_type", 0)
        // Each listener below is chained on the adapter, which calls them back from list rows;
        // their bodies run on the UI thread and may touch the dialogs built further down, because
        // those dialogs exist by the time a row is tapped.
        roomAdapter = RoomAdapter(this, saleType, hotelDis)
                .setOnCallListener {
                    Analytics.track("book_hotel_call")
                    // The row may pass null; the dialog is shown anyway, with whatever number it
                    // already holds.
                    if (it != null) {
                        tellDialog.setHotelTell(it.tel, it.chat_url)
                    }
                    tellDialog.show()
                }
                .setOnVipListener { t: HourRoomType, p: Int, type: Int ->
                    Analytics.track("book_hotel_room_vip")
                    // The member-price dialog opens only when the room has price entries;
                    // otherwise the tap is tracked and ignored.
                    if (t.price.isNotEmpty()) {
                        memberDialog.setMemberPrice(t.price)
                        memberDialog.setPos(p)
                        memberDialog.setRoom(t)
                        memberDialog.setType(type)
                        memberDialog.show()
                    }
                }
                .setOnDetailListener { details, target ->
                    detailDialog.setDetails(details, target)
                    detailDialog.show()
                }
                .setOnRoomDetailListener {
                    val event = HashMap<String, String>()
                    event["type"] = "info"
                    Analytics.track("book_hotel_room_detail")

                    // The hotel code comes from the loaded hotel, so it is null if hotel info has
                    // not arrived yet.
                    val intent = Intent(this@HotelRoomActivity, RoomDetailActivity::class.java)
                    intent.putExtra("hotel_code", hotel?.code)
                            .putExtra("room_type", it.room_type)
                            .putExtra("room_name", it.room_name)
                    startActivity(intent)
                }
                .setOnDateChoiceListener {
                    // Works out which time slot the current hour falls in, from the saved service
                    // config, so the date dialog opens on the matching tab. When the config has no
                    // entries, the defaults are 0–5, then a gap, then 8–19.
                    val serviceConfig = preferenceManager.getServiceConfig()
                    val busServices = arrayListOf<BusService>()
                    if (serviceConfig.has("services")) {
                        val services = serviceConfig.get("services")
                        busServices.addAll(
                                Gson().fromJson(services, Array<BusService>::class.java)
                        )
                    }
                    val ami = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                    val amService = busServices.find {
                        it.type == "am_hotel"
                    }
                    val hourService = busServices.find {
                        it.type == "hour_hotel"
                    }
                    // The times are parsed with toInt, so the config must hold whole-hour numbers.
                    val amStart = (amService?.start_time ?: "0").toInt()
                    val amEnd = (amService?.end_time ?: "5").toInt()
                    val hourStart = (hourService?.start_time ?: "8").toInt()
                    val hourEnd = (hourService?.end_time ?: "19").toInt()

                    // Both ranges are inclusive. With the defaults: hour 3 matches the first
                    // branch; hour 5 also matches it, because the range check comes before the gap
                    // check; hour 6 takes the gap branch (≥5 and <8); hour 12 takes the third;
                    // hour 21 falls to else.
                    val amSellable = ami in amStart..amEnd
                    val hourSellable = ami in hourStart..hourEnd

                    // 当前时段对应的酒店类型
                    val type = when {
                        amSellable -> {
                            12288
                        }
                        ami >= amEnd && ami < hourStart -> {
                            2162688
                        }
                        hourSellable -> {
                            8192
                        }
                        else -> {
                            2228224
                        }
                    }
                    // Turns the slot code into the code the dialog expects: two slot codes have
                    // their own values, and every other slot, including the gap, gets the third.
                    val showType = when (type) {
                        8192 -> {
                            1001
                        }
                        12288 -> {
                            1002
                        }
                        else -> {
                            1004
                        }
                    }
                    dateChoiceDialog = if (isBtg) {
                        DateChoiceDialog(this, type = showType, inRoom = true)
                    } else {
                        DateChoiceDialog(this, type = showType, inRoom = true)
                    }
                    // Dismissing always triggers a reload: clearing rooms makes loadRooms call
                    // loadHotelRooms when hotel info is already loaded, so prices follow the newly
                    // chosen dates.
                    dateChoiceDialog.setOnDismissListener {
                        // 重载房间
                        dates = null
                        rooms = arrayOf()
                        loadRooms()
                    }
                    // Only the two slot codes listed open the hotel list with that type; for the
                    // others the header tap does nothing.
                    dateChoiceDialog.setHeaderLis {
                        when (type) {
                            8192 -> {
                                val intent =
                                        Intent(this, HotelListActivity::class.java)
                                intent.putExtra("hotel_type", type)
                                startActivity(intent)
                            }
                            12288 -> {
                                val intent =
                                        Intent(this, HotelListActivity::class.java)
                                intent.putExtra("hotel_type", type)
                                startActivity(intent)
                            }
                        }
                    }
                    dateChoiceDialog.show()
                }
                .setOnBookListener { t: HourRoomType, p: Int, type: Int ->
                    bookRoom(t, p, type)
                }
                .setOnRefreshListener {
                    loadHotelRooms()
                }
                .setOnSellBannerListener {
                    val intent = Intent(
                            this@HotelRoomActivity,
                            WebViewActivity::class.java
                    )
                    // Request code 300 sends the web page's result back to onActivityResult, which
                    // refreshes user info when the page reports a sell-banner return.
                    intent.putExtra("url_data", it.android_url)
                            .putExtra("is_sell_banner", true)
                    // A token is requested only when redirect_type is exactly oauth2.
                    val redirectType = it.redirect_type == "oauth2"
                    intent.putExtra("need_token", redirectType)
                    startActivityForResult(intent, 300)
                }
                .setOnJsonLinkListener {
                    val intent = Intent(this, WebViewActivity::class.java)
                    // The link comes as a raw JSON object; a missing url or name becomes an empty
                    // string, and a missing redirect type means no token.
                    val url = it.get("android_url")?.asString ?: ""
                    intent.putExtra("url_data", url)
                    val title = it.get("name")?.asString ?: ""
                    intent.putExtra("web_title", title)
                    val redirectType = it.get("redirect_type")?.asString
                    val needToken = redirectType == "oauth2"
                    intent.putExtra("need_token", needToken)
                    startActivity(intent)
                }
                .setOnLinkListener {
                    // Logged-out users are sent to login instead. Clearing rooms first means the
                    // next onResume refetches rooms with the new user's token and tags.
                    if (user != null) {
                        val intent = Intent(this, WebViewActivity::class.java)
                        intent.putExtra("url_data", it.android_url)
                                .putExtra("web_title", it.title)
                        when (it.redirect_type) {
                            "oauth2" -> {
                                intent.putExtra("need_token", true)
                            }
                        }
                        startActivity(intent)
                    } else {
                        rooms = arrayOf()
                        roomAdapter?.setRooms(
                                hotel,
                                rooms,
                                if (isBtg) 1 else 0
                        )
                        val intent =
                                Intent(this@HotelRoomActivity, LoginActivity::class.java)
                        intent.putExtra("back_type", true)
                        startActivityForResult(intent, 3001)
                    }
                }
                .setOnTicketListener {
                    // Only a non-blank link is passed to the router; null tickets and blank links
                    // are ignored.
                    if (!it?.android_url.isNullOrBlank() && it != null) {
                        val url = it.android_url ?: return@setOnTicketListener
                        UrlRouter.open(this@HotelRoomActivity, url)
                    }
                }
        // The list gets no pull-to-refresh or load-more; reloads come from the code paths above.
        room_rv.apply {
            layoutManager = LinearLayoutManager(this@HotelRoomActivity)
            setPullLoadMoreEnable(false)
            setPullRefreshEnable(false)
            adapter = roomAdapter
        }
        toast = HomeInnToastDialog(this)
        userApi =
                ApiFactory.create(UserAPIService::class.java, dataManager, true)
        hotelApi =
                ApiFactory.create(HotelAPIService::class.java, dataManager, true)
        tellDialog = TellDialog(this@HotelRoomActivity)
        shareDialog = ShareDialog(this@HotelRoomActivity, toast)
        showStatus(STATUS_DONE)
        // The title starts fully transparent (alpha 0) and fades in through the scroll listener
        // below.
        detail_title.text = hotelName
        detail_title.setTextColor(Color.argb(0, 0x3E, 0x1A, 0x1D))
        metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        // The header is 188dp tall; it is converted to pixels so it can be compared with the pixel
        // scroll offset. For example, at density 3 this gives 564.
        val headerHeight =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 188f, metrics).toInt()
        val titleHeight = resources.getDimensionPixelSize(R.dimen.title_height)
        room_rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The offset is clamped at zero so the threshold checks below never see a negative
                // value.
                scrollY += dy
                if (scrollY < 0) {
                    scrollY = 0
                }
                val argb: Int
                when {
                    // Once scrollY reaches headerHeight − titleHeight, the bar turns opaque white
                    // and the icons switch to their normal variants. At or below headerHeight −
                    // 2×titleHeight it is transparent, with white icons on gray backgrounds.
                    // Values in between only change the background alpha and leave the icons as
                    // they were.
                    scrollY >= headerHeight - titleHeight -> {
                        argb = Color.argb(255, 255, 255, 255)

                        back_btn.setImageResource(R.drawable.ic_arrow_left_normal)
                        back_btn.setBackgroundResource(R.drawable.icon_btn_bg_trans_16dp)
                        share_btn.setImageResource(R.drawable.share_normal_icon)
                        share_btn.setBackgroundResource(R.drawable.icon_btn_bg_trans_16dp)
                        favorite_btn.setImageResource(R.drawable.ic_favorite_normal)
                        favorite_btn.setBackgroundResource(R.drawable.icon_btn_bg_trans_16dp)
                    }
                    scrollY <= headerHeight - (titleHeight * 2) -> {
                        argb = Color.argb(0, 255, 255, 255)
                        back_btn.setImageDrawable(
                                VectorDrawableCompat.create(
                                        resources,
                                        R.drawable.ic_arrow_left_white,
                                        theme
                                )
                        )
                        back_btn.setBackgroundResource(R.drawable.icon_btn_bg_gray_16dp)
                        share_btn.setImageResource(R.drawable.share_white_icon)
                        share_btn.setBackgroundResource(R.drawable.icon_btn_bg_gray_16dp)
                        favorite_btn.setImageResource(R.drawable.ic_favorite_white)
                        favorite_btn.setBackgroundResource(R.drawable.icon_btn_bg_gray_16dp)
                    }
                    else -> {
                        argb =
                                Color.argb(
                                        ((scrollY - headerHeight + titleHeight).toFloat() / titleHeight * 255).toInt(),
                                        255,
                                        255,
                                        255
                                )
                    }
                }
                room_title_layout.setBackgroundColor(argb)
                val color: Int
                // The title is fully opaque from headerHeight − titleHeight and transparent below
                // that; every smaller offset also satisfies the second test.
                when {
                    scrollY >= headerHeight - titleHeight -> color = Color.argb(255, 62, 26, 29)
                    scrollY <= headerHeight -> color = Color.argb(0, 62, 26, 29)
                    else -> color = Color.argb(
                            ((scrollY - headerHeight).toFloat() / titleHeight * 255).toInt(),
                            62,
                            26,
                            29
                    )
                }
                detail_title.setTextColor(color)
            }
        })
        // Returning true consumes every touch on the title bar.
        room_title_layout.setOnTouchListener { _, _ -> true }
        back_btn.setOnClickListener { onBackPressed() }
        // hotel is still null here, so favourite and share taps are disabled until
        // HotelInfoCallback calls these again.
        setFavoriteState(hotel)
        setShareState(hotel)

        // Confirming in the member-price dialog goes through bookRoom, so the same login, loading
        // and ID checks apply.
        memberDialog = MemberPriceDialog(this@HotelRoomActivity, done = { t, i, type ->
            bookRoom(t, i, type)
        })
        ctfDialog = CtfDialog(this@HotelRoomActivity, toast = toast, progressDialog = progressDialog, userApi = userApi)
        detailDialog = PreferentialDetailDialog(this@HotelRoomActivity)
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Entry point for every booking tap. It does nothing while a request is in flight and sends
     * logged-out users to login. A user with no ctf_code may first see the ID dialog, and every
     * path that continues reaches selectRoom.
     */
    private fun bookRoom(room: HourRoomType, pos: Int, bookType: Int) {
        if (!loading) {
            Analytics.track("book_hotel_room_book")
            if (user != null) {
                if (user?.ctf_code.isNullOrEmpty()) {
                    // 证件提示每天最多弹出一次
                    val today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
                    // -1 means the day was never recorded. If the stored day-of-year equals
                    // today's, for example both are 45, the dialog is skipped and booking goes
                    // straight on.
                    if (preferenceManager.getCtfShownDay() != -1 && today == preferenceManager.getCtfShownDay()) {
                        selectRoom(room, pos, bookType)
                        return
                    }
                    // Only the first button records today's day; completing the dialog continues
                    // booking without recording it, so the prompt can appear again the same day.
                    ctfDialog.setFirstButton(View.OnClickListener {
                        preferenceManager.setCtfShownDay(Calendar.getInstance().get(Calendar.DAY_OF_YEAR))
                        selectRoom(room, pos, bookType)
                    }).setOnComplete {
                        selectRoom(room, pos, bookType)
                    }.cancelOutside(false).show()
                } else {
                    selectRoom(room, pos, bookType)
                }
            } else {
                // Clearing rooms before the login screen makes the next onResume reload prices for
                // the user who logs in.
                rooms = arrayOf()
                roomAdapter?.setRooms(
                        hotel,
                        rooms,
                        if (isBtg) 1 else 0
                )
                val intent = Intent(this@HotelRoomActivity, LoginActivity::class.java)
                intent.putExtra("back_type", true)
                startActivityForResult(intent, 3001)
            }
        }
    }

    /**
     * Turns a chosen room and price row into the next step, which depends on saleType. For 0 and 3
     * it stores the selection, sets loading and asks the server for room info; roomInfoCallback
     * then opens the order screen. For 1 it opens the order screen directly.
     */
    private fun selectRoom(t: HourRoomType, pos: Int, bookType: Int) {
        roomName = t.room_name
        when (saleType) {
            0 -> {
                salePos = pos
                selectedRoom = t
                submitType = bookType
                // A pos outside the sale list, such as -1 for member price, gives no item, an
                // empty sale code and no discount name.
                val item = if (pos in 0 until t.sale.size) t.sale[pos] else null
                saleCode = if (pos in 0 until t.sale.size) {
                    t.sale[pos].code
                } else {
                    ""
                }
                discountName = if (pos in 0 until t.sale.size) {
                    t.sale[pos].name
                } else {
                    null
                }
                subtitle(pos, item)
                // Set before the request goes out; roomInfoCallback clears it on both success and
                // failure.
                loading = true

                // Indexes 1 and 2 of DateManager's array are used as check-in and check-out;
                // loadHotelRooms uses the same indexes, so the price check matches the dates the
                // list was shown for.
                val calendars = DateManager.getDates()
                val params = HashMap<String, Any?>()
                params["auth_token"] = user!!.auth_token
                params["hotel_code"] = hotelCode
                params["start_date"] = Utils.getDateString(
                        DateManager.getDates()[1],
                        "yyyy-MM-dd"
                )
                params["end_date"] = Utils.getDateString(
                        DateManager.getDates()[2],
                        "yyyy-MM-dd"
                )
                val saleCode = this.saleCode
                if (!saleCode.isNullOrEmpty()) {
                    params["sale_code"] = saleCode
                }
                params["room_type"] = t.room_type

                // must_pay is "1" when the chosen sale row requires payment, otherwise when the
                // login rule does, otherwise when the room's own rules do. For example, a row with
                // must_pay false plus a payRule with must_pay true gives "1".
                val mustPay: String =
                        if (salePos >= 0 && t.sale[salePos].rules != null && t.sale[salePos].rules!!.must_pay) {
                            "1"
                        } else if (user != null && payRule != null && payRule!!.must_pay) {
                            "1"
                        } else if (t.rules?.must_pay == true) {
                            "1"
                        } else {
                            "0"
                        }
                params["must_pay"] = mustPay
                params["kind"] = submitType

                // This string map is the one sent. Missing token or sale code become empty
                // strings, and tags are added only when the user has some.
                val p2 = HashMap<String, String>()
                p2["auth_token"] = user?.auth_token ?: ""
                p2["hotel_code"] = hotelCode
                p2["start_date"] = Utils.getDateString(calendars[1], "yyyy-MM-dd")
                p2["end_date"] = Utils.getDateString(calendars[2], "yyyy-MM-dd")
                p2["sale_code"] = if (!this.saleCode.isNullOrEmpty()) this.saleCode!! else ""
                p2["room_type"] = t.room_type
                p2["must_pay"] = mustPay
                if (!user?.tags.isNullOrEmpty()) {
                    p2["tags"] = user!!.tags
                }
                p2["kind"] = submitType.toString()
                // Progress stays on screen until roomInfoCallback sets the status back to done.
                showStatus(STATUS_PROGRESS)
                hotelApi.getRoomInfo(p2)
                        .enqueue(roomInfoCallback)
            }
            // No price check is made for this sale type: the room, hotel and position go straight
            // to the order screen with submit_type 2. loading is set and cleared around the start
            // of the activity.
            1 -> {
                loading = true
                val item = if (pos in 0 until t.sale.size) t.sale[pos] else null
                subtitle(pos, item)
                val intent = Intent(this@HotelRoomActivity, OrderSubmitActivity::class.java)
                val data = Bundle()
                data.putSerializable("hotel_item", hotel)
                data.putSerializable("room_item", t)
                data.putSerializable("position", pos)
                intent.putExtra("sale_pos", salePos)
                intent.putExtra("submit_type", 2)
                intent.putExtras(data)
                startActivity(intent)
                loading = false
            }
            // Same flow as case 0, but the stay is a single day taken from getDatesFromToday()[0],
            // and is_am=1 marks the request. must_pay here checks only the sale row and the login
            // rule, not the room rules.
            3 -> {
                salePos = pos
                selectedRoom = t
                submitType = bookType
                val item = if (pos in 0 until t.sale.size) t.sale[pos] else null
                saleCode = if (pos in 0 until t.sale.size) {
                    t.sale[pos].code
                } else {
                    ""
                }
                discountName = if (pos in 0 until t.sale.size) {
                    t.sale[pos].name
                } else {
                    null
                }
                subtitle(pos, item)
                loading = true
                val params = HashMap<String, Any?>()
                params["auth_token"] = user!!.auth_token
                params["hotel_code"] = hotelCode
                params["start_date"] = Utils.getDateString(
                        Utils.toDate(
                                DateManager.getDatesFromToday()[0]
                        ), "yyyy-MM-dd"
                )
                params["end_date"] = Utils.getDateString(
                        DateManager.getDatesFromToday()[0],
                        "yyyy-MM-dd"
                )
                val saleCode = this.saleCode
                if (!saleCode.isNullOrEmpty()) {
                    params["sale_code"] = saleCode
                }
                params["room_type"] = t.room_type
                val mustPay: String
                if (salePos >= 0 && t.sale[salePos].rules != null && t.sale[salePos].rules!!.must_pay) {
                    mustPay = "1"
                } else {
                    if (user != null) {
                        if (payRule != null && payRule!!.must_pay)
                            mustPay = "1"
                        else
                            mustPay = "0"
                    } else {
                        mustPay = "0"
                    }
                }
                params["must_pay"] = mustPay
                params["kind"] = submitType

                val p2 = HashMap<String, String>()
                p2["auth_token"] = user?.auth_token ?: ""
                p2["hotel_code"] = hotelCode
                p2["start_date"] = Utils.getDateString(
                        Utils.toDate(DateManager.getDatesFromToday()[0]),
                        "yyyy-MM-dd"
                )
                p2["end_date"] = Utils.getDateString(DateManager.getDatesFromToday()[0], "yyyy-MM-dd")
                p2["sale_code"] = if (!this.saleCode.isNullOrEmpty()) this.saleCode!! else ""
                p2["room_type"] = t.room_type
                p2["must_pay"] = mustPay
                if (!user?.tags.isNullOrEmpty()) {
                    p2["tags"] = user!!.tags
                }
                p2["kind"] = submitType.toString()
                p2["is_am"] = "1"
                showStatus(STATUS_PROGRESS)
                hotelApi.getRoomInfo(p2)
                        .enqueue(roomInfoCallback)
            }
        }
        // Runs for every saleType once the branch above has finished, including values with no
        // branch.
        trackBooking()
    }

    /**
     * Sets the price label and code used by trackBooking. Position -1 gives the member-price label
     * and an empty code. A real item gives its name and code, with nulls turned into empty
     * strings. No item gives two empty strings.
     */
    private fun subtitle(position: Int, item: HourRoomType.SaleItem?) {
        priceName = when {
            position == -1 -> {
                "会员价"
            }
            item != null -> {
                item.name ?: ""
            }
            else -> {
                ""
            }
        }
        priceCode = if (position == -1 || item == null) {
            ""
        } else {
            item.code ?: ""
        }
    }

    override fun onBackPressed() {
        // Always reports RESULT_OK to the caller, whatever happened on this screen.
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Filled by loadRooms and cleared when the date dialog closes; nothing else in this class
     * reads it.
     */
    private var dates: Array<Calendar>? = null

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        // Skipped when onCreate returned early without a hotel code; otherwise every resume
        // refreshes the user and may reload data.
        if (this::hotelCode.isInitialized) {
            loadRooms()
        }
        // Writes back the user field, which loadRooms has just read from the same store.
        dataManager.saveUser(user)
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are passed to the share API first so sharing flows started from the share dialog
        // can finish.
        UMShareAPI.get(this@HotelRoomActivity).onActivityResult(requestCode, resultCode, data)
        // A sell-banner page closed with its flag set means the user's data may have changed, so
        // user info is fetched again; userInfoCallback then reloads the whole screen.
        if (requestCode == 300 && resultCode == Activity.RESULT_OK && data != null) {
            isSellBannerReturn = data.getBooleanExtra("is_sell_banner", false)
            if (isSellBannerReturn) {
                userApi.getUserInfo(dataManager.getAuthToken())
                        .enqueue(userInfoCallback)
            }
        }
        // After login, the ticket offer is requested only when the login screen asks for the
        // dialog.
        if ((requestCode == 3001) && resultCode == Activity.RESULT_OK && data != null) {
            val isShowDialog = data.getBooleanExtra("is_show_dialog", false)
            if (isShowDialog) {
                requestTicket()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // toast is created before the early return in onCreate, but tellDialog is not, hence the
        // isInitialized check.
        toast.dismiss()
        if (this::tellDialog.isInitialized) {
            tellDialog.dismiss()
        }
    }

    /**
     * Hook from the base class; here it always starts a full reload, beginning with hotel info.
     */
    override fun loadData() {
        setupToolbar()
    }

    /**
     * Refreshes user and pay rule, then picks how much to reload. No hotel means a full reload
     * through setupToolbar; a loaded hotel with no rooms means a room reload only. The adapter is
     * then updated at once with whatever is already held, and the callbacks update it again when
     * their data arrives.
     */
    private fun loadRooms() {
        user = dataManager.getUser()
        val auth = user?.auth_token
        payRule = dataManager.getLoginData(auth)
        dates = DateManager.getDates()
        if (hotel == null) {
            // 酒店数据为空,重新加载
            setupToolbar()
        } else {
            if (rooms.isEmpty()) {
                // 重新加载
                loadHotelRooms()
            }
        }
        roomAdapter?.setRooms(
                hotel,
                rooms,
                if (isBtg) 1 else 0,
                bannerInfo,
                sellBanner,
                rightInfo,
                hoursInfo,
                listNotification
        )
    }

    /**
     * Resets the bar to its over-image look: white icons on gray and an opaque title. It empties
     * the list and fetches hotel info; HotelInfoCallback continues the chain.
     */
    private fun setupToolbar() {
        showStatus(STATUS_PROGRESS)
        detail_title?.setTextColor(Color.argb(255, 0x3E, 0x1A, 0x1D))

        back_btn.setImageDrawable(
                VectorDrawableCompat.create(
                        resources,
                        R.drawable.ic_arrow_left_white,
                        theme
                )
        )
        back_btn.setBackgroundResource(R.drawable.icon_btn_bg_gray_16dp)
        share_btn.setImageResource(R.drawable.share_white_icon)
        share_btn.setBackgroundResource(R.drawable.icon_btn_bg_gray_16dp)
        favorite_btn.setImageResource(R.drawable.ic_favorite_white)
        favorite_btn.setBackgroundResource(R.drawable.icon_btn_bg_gray_16dp)

        // The list is scrolled to the top and scrollY reset together so the scroll listener's
        // thresholds stay in step with the real position.
        room_rv?.layoutManager?.scrollToPosition(0)
        scrollY = 0
        roomAdapter?.setRooms(
                null,
                arrayOf(),
                if (isBtg) 1 else 0
        )
        hotelApi.getHotelInfo(hotelCode).enqueue(hotelInfoCallback)
    }

    /**
     * The response goes to ticketCallback, which decides whether the dialog appears.
     */
    private fun requestTicket() {
        userApi.getSendTicket(dataManager.getAuthToken())
                .enqueue(ticketCallback)
    }

    /**
     * Builds the room request for the current saleType. Each branch scrolls to the top, empties
     * the list while keeping the hotel header, and shows progress; the room callbacks set the
     * status back to done.
     */
    private fun loadHotelRooms() {
        showStatus(STATUS_PROGRESS)
        when (saleType) {
            0 -> {
                val calendars = DateManager.getDates()
                val params = HashMap<String, String>()
                params["auth_token"] = user?.auth_token ?: ""
                params["hotel_code"] = hotelCode
                params["start_date"] = Utils.getDateString(calendars[1], "yyyy-MM-dd")
                params["end_date"] = Utils.getDateString(calendars[2], "yyyy-MM-dd")
                // type_number comes from the launching intent and defaults to an empty string for
                // this sale type.
                params["type_number"] = intent.getStringExtra("type_number") ?: ""
                params["account_level"] = user?.account_level?.toString() ?: ""
                if (!user?.tags.isNullOrEmpty()) {
                    params["tags"] = user!!.tags
                }
                room_rv.layoutManager?.scrollToPosition(0)
                scrollY = 0
                roomAdapter?.setRooms(
                        hotel,
                        arrayOf(),
                        if (isBtg) 1 else 0
                )
                // Sale types 0 and 3 share roomCallback.
                hotelApi.getHotelRoom(params).enqueue(roomCallback)
            }
            1 -> {
                val params = HashMap<String, String>()
                params["auth_token"] = user?.auth_token ?: ""
                params["account_level"] = user?.account_level?.toString() ?: ""
                // For hour rooms, type_number is sent only when the intent carries it, and the
                // hotel code goes as a separate argument instead of a map entry.
                if (intent.hasExtra("type_number"))
                    params["type_number"] = intent.getStringExtra("type_number")
                if (!user?.tags.isNullOrEmpty()) {
                    params["tags"] = user!!.tags
                }
                room_rv.layoutManager?.scrollToPosition(0)
                scrollY = 0
                // This branch calls the two-argument setRooms, with no isBtg or banner data.
                roomAdapter?.setRooms(
                        hotel,
                        arrayOf()
                )
                hotelApi.getHourHotelRoom(hotelCode, params)
                        .enqueue(hourRoomCallback)
            }
            3 -> {
                val params = HashMap<String, String>()
                params["auth_token"] = user?.auth_token ?: ""
                params["hotel_code"] = hotelCode
                // Start and end both come from getDatesFromToday()[0], matching the dates
                // selectRoom sends for this sale type.
                params["start_date"] = Utils.getDateString(
                        Utils.toDate(
                                DateManager.getDatesFromToday()[0]
                        ),
                        "yyyy-MM-dd"
                )
                params["end_date"] = Utils.getDateString(
                        DateManager.getDatesFromToday()[0],
                        "yyyy-MM-dd"
                )
                params["account_level"] = user?.account_level?.toString() ?: ""
                if (!user?.tags.isNullOrEmpty()) {
                    params["tags"] = user!!.tags
                }
                params["is_am"] = "1"
                room_rv.layoutManager?.scrollToPosition(0)
                scrollY = 0
                roomAdapter?.setRooms(
                        hotel,
                        arrayOf(),
                        if (isBtg) 1 else 0
                )
                hotelApi.getHotelRoom(params).enqueue(roomCallback)
            }
        }

    }

    /**
     * Clears its own listener before the request so repeated taps cannot send duplicates;
     * addFavoriteCallback installs a listener again on every outcome. Logged-out users are sent to
     * login with the list cleared.
     */
    private val favoriteClick: View.OnClickListener = View.OnClickListener {
        Analytics.track("book_hotel_favorite")

        if (user != null) {
            favorite_btn.setOnClickListener(null)
            userApi.postAddFavoriteHotel(
                    user?.auth_token ?: "", hotelCode
            )
                    .enqueue(addFavoriteCallback)
        } else {
            rooms = arrayOf()
            roomAdapter?.setRooms(
                    hotel,
                    rooms,
                    if (isBtg) 1 else 0
            )
            val intent = Intent(this@HotelRoomActivity, LoginActivity::class.java)
            intent.putExtra("back_type", true)
            startActivityForResult(intent, 3001)
        }
    }
    /**
     * Same guard as favoriteClick; delFavoriteCallback restores a listener on every outcome.
     */
    private val unfavoriteClick: View.OnClickListener = View.OnClickListener {
        favorite_btn.setOnClickListener(null)
        userApi.postDelFavoriteHotel(
                user?.auth_token ?: "", hotelCode
        )
                .enqueue(delFavoriteCallback)
    }

    /**
     * The selected state comes from the local favourites store, not the server. With no hotel,
     * taps are disabled, so the favourite callbacks only run after hotel info has loaded.
     */
    private fun setFavoriteState(hotelInfo: HotelInfo?) {
        if (hotelInfo != null) {
            if (dataManager.isFavorite(hotelInfo.code)) {
                favorite_btn.isSelected = true
                favorite_btn.setOnClickListener(unfavoriteClick)
            } else {
                favorite_btn.isSelected = false
                favorite_btn.setOnClickListener(favoriteClick)
            }
        } else {
            favorite_btn.setOnClickListener(null)
        }
    }

    /**
     * The share content is set once per hotel load; with no hotel, share taps do nothing.
     */
    private fun setShareState(hotelInfo: HotelInfo?) {
        if (hotelInfo != null) {
            shareDialog.setShareContent(hotelInfo)
            share_btn.setOnClickListener {
                Analytics.track("book_hotel_share")
                shareDialog.show()
            }
        } else {
            share_btn.setOnClickListener(null)
        }
    }

    /**
     * Removing a favourite: on success the hotel is dropped from the local store and the button
     * becomes "add". Every failure path, whether network, HTTP error or non-zero result_code, puts
     * back the favourited state and the "remove" listener.
     */
    private val delFavoriteCallback = object : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            toast.show(R.string.label_api_no_response)
            favorite_btn.isSelected = true
            favorite_btn.setOnClickListener(unfavoriteClick)
        }

        override fun onResponse(
                call: Call<ApiResponse<Any>>,
                response: Response<ApiResponse<Any>>
        ) {
            if (response.isSuccessful) {
                if (response.body() != null && response.body()!!.result_code == 0) {
                    favorite_btn.isSelected = false
                    dataManager.removeFavorite(hotel!!.code)
                    favorite_btn.setOnClickListener(favoriteClick)
                } else {
                    // A non-empty server message is preferred; otherwise a fixed warning string is
                    // shown.
                    if (!response.body()?.result.isNullOrEmpty()) {
                        toast.show(response.body()?.result ?: "")
                    } else {
                        toast.show(R.string.warning_favorite_add_failed)
                    }
                    favorite_btn.isSelected = true
                    favorite_btn.setOnClickListener(unfavoriteClick)
                }
            } else {
                toast.show(R.string.label_api_no_response)
                favorite_btn.isSelected = true
                favorite_btn.setOnClickListener(unfavoriteClick)
            }
        }
    }

    /**
     * Mirror of delFavoriteCallback: success records the favourite locally and switches to the
     * "remove" listener, and every failure restores the "add" state.
     */
    private val addFavoriteCallback = object : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            toast.show(R.string.label_api_no_response)
            favorite_btn.isSelected = false
            favorite_btn.setOnClickListener(favoriteClick)
        }

        override fun onResponse(
                call: Call<ApiResponse<Any>>,
                response: Response<ApiResponse<Any>>
        ) {
            if (response.isSuccessful) {
                if (response.body() != null && response.body()!!.result_code == 0) {
                    dataManager.addFavorite(hotel!!.code)
                    favorite_btn.isSelected = true
                    favorite_btn.setOnClickListener(unfavoriteClick)
                } else {
                    if (!response.body()?.result.isNullOrEmpty()) {
                        toast.show(response.body()?.result ?: "")
                    } else {
                        toast.show(R.string.warning_favorite_add_failed)
                    }
                    favorite_btn.isSelected = false
                    favorite_btn.setOnClickListener(favoriteClick)
                }
            } else {
                toast.show(R.string.label_api_no_response)
                favorite_btn.isSelected = false
                favorite_btn.setOnClickListener(favoriteClick)
            }
        }
    }

    /**
     * Handles room lists for sale types 0 and 3. It stores rooms and the extra header data, pushes
     * them into the adapter, and derives the page-view fields from the adapter.
     */
    private inner class RoomCallback : Callback<ApiResponse<ApiResponse.HotelRoom>> {
        override fun onFailure(
                call: Call<ApiResponse<ApiResponse.HotelRoom>>,
                t: Throwable
        ) {
            // On a network failure the rooms are emptied and an error row is shown; banners and
            // notices from an earlier response are kept and passed on.
            rooms = arrayOf()
            isBtg = false
            roomAdapter?.showEmpty(resources.getString(R.string.label_api_no_response), true)
            roomAdapter?.setRooms(
                    hotel,
                    rooms,
                    if (isBtg) 1 else 0,
                    bannerInfo,
                    sellBanner,
                    rightInfo,
                    hoursInfo,
                    listNotification
            )
            showStatus(STATUS_DONE)
        }

        override fun onResponse(
                call: Call<ApiResponse<ApiResponse.HotelRoom>>,
                response: Response<ApiResponse<ApiResponse.HotelRoom>>
        ) {
            // Reset before parsing so any failed response leaves the list in its non-btg form.
            isBtg = false

            var emptyMsg: String? = null
            var emptyTip: Int? = null

            // A success needs all of these: HTTP success, a body, result_code 0 and data. Anything
            // else goes to the empty-state branch.
            if (response.isSuccessful && response.body() != null && response.body()!!.result_code == 0 && response.body()!!.data != null) {
                rooms = response.body()!!.data!!.rooms
                isBtg = response.body()!!.data!!.is_btg
                rightInfo = response.body()!!.data!!.right_info
                hoursInfo = response.body()!!.data!!.hours_info
                bannerInfo = response.body()!!.data!!.banner_info
                sellBanner = response.body()!!.data!!.sell_banner
                listNotification = response.body()!!.data!!.list_notification

                val promo = response.body()!!.data!!.promo
                // The promo description, when present, is shown once as a toast each time rooms
                // load.
                if (!promo.desc.isNullOrEmpty()) {
                    toast.show(response.body()!!.data!!.promo.desc)
                }

            } else {
                // A server message is shown with the no-data icon; with no message, the generic
                // no-response text is shown with the adapter's default icon.
                rooms = arrayOf()
                if (!response.body()?.result.isNullOrEmpty()) {
                    emptyMsg = response.body()?.result
                    emptyTip = R.drawable.no_data_icon
                } else {
                    emptyMsg = resources.getString(R.string.label_api_no_response)
                }
                if (emptyMsg != null) {
                    if (emptyTip != null) {
                        roomAdapter?.showEmpty(emptyMsg, true, emptyTip)
                    } else {
                        roomAdapter?.showEmpty(emptyMsg, true)
                    }
                } else {
                    roomAdapter?.showEmpty(
                            resources.getString(R.string.label_api_no_response),
                            true
                    )
                }
            }
            roomAdapter?.setRooms(
                    hotel,
                    rooms,
                    if (isBtg) 1 else 0,
                    bannerInfo,
                    sellBanner,
                    rightInfo,
                    hoursInfo,
                    listNotification
            )
            // Both values are read from the adapter after setRooms, so they reflect the list just
            // shown. Here "是" means the adapter flag is set and "否" that it is not.
            scoreSupport = if (roomAdapter?.isEnabledFlag()!!) "是" else "否"
            lowestPrice = roomAdapter?.lowestPriceText() ?: "0"
            showStatus(STATUS_DONE)
            // Page views are logged after every response, successful or not, but not after
            // onFailure.
            trackPageView()
        }
    }

    /**
     * One shared instance, so both sale types' responses run the same handling.
     */
    private val roomCallback = RoomCallback()

    /**
     * Handles the hour-room endpoint used when saleType is 1. It updates only the room array;
     * banner and notice fields stay as they were.
     */
    private inner class HourRoomCallback : Callback<ApiResponse<Array<HourRoomType>>> {
        override fun onFailure(
                call: Call<ApiResponse<Array<HourRoomType>>>,
                t: Throwable
        ) {
            rooms = arrayOf()
            roomAdapter?.showEmpty(resources.getString(R.string.label_api_no_response), true)
            roomAdapter?.setRooms(
                    hotel,
                    rooms
            )
            showStatus(STATUS_DONE)
        }

        override fun onResponse(
                call: Call<ApiResponse<Array<HourRoomType>>>,
                response: Response<ApiResponse<Array<HourRoomType>>>
        ) {
            // An empty array is treated like an error, so the empty row is shown instead of a
            // blank list.
            if (response.isSuccessful && response.body() != null && response.body()!!.result_code == 0
                    && response.body()!!.data != null
                    && response.body()!!.data!!.isNotEmpty()
            ) {
                rooms = response.body()?.data ?: arrayOf()
            } else {
                rooms = arrayOf()
                if (!response.body()?.result.isNullOrEmpty()) {
                    roomAdapter?.showEmpty(
                            response.body()?.result,
                            true,
                            R.drawable.no_data_icon
                    )
                } else {
                    roomAdapter?.showEmpty(response.body()?.result, true)
                }
            }
            // isBtg is not changed by this callback, so it keeps whatever value it last had.
            roomAdapter?.setRooms(
                    hotel,
                    rooms,
                    if (isBtg) 1 else 0
            )
            scoreSupport = if (roomAdapter?.isEnabledFlag()!!) "是" else "否"
            lowestPrice = roomAdapter?.lowestPriceText() ?: "0"
            showStatus(STATUS_DONE)
            trackPageView()
        }
    }

    private val hourRoomCallback = HourRoomCallback()

    /**
     * Second link in the load chain. On success it stores the hotel, copies brand data for
     * analytics, resets the header look and starts loadHotelRooms. On any error it clears the
     * hotel and shows an error status instead.
     */
    private inner class HotelInfoCallback : Callback<ApiResponse<HotelInfo>> {
        override fun onResponse(
                call: Call<ApiResponse<HotelInfo>>,
                response: Response<ApiResponse<HotelInfo>>
        ) {
            if (response.isSuccessful) {
                if (response.body() != null && response.body()!!.result_code == 0) {
                    hotel = response.body()!!.data

                    brand = hotel?.brand ?: ""
                    brandCategory = hotel?.brand_category ?: ""
                    tags = hotel?.service ?: ""

                    // The header shows as soon as hotel info arrives, with an empty room list
                    // until the room callback fills it.
                    roomAdapter?.setRooms(
                            hotel,
                            arrayOf(),
                            if (isBtg) 1 else 0
                    )

                    detail_title.setTextColor(Color.argb(0, 0x3E, 0x1A, 0x1D))
                    back_btn.setImageDrawable(
                            VectorDrawableCompat.create(
                                    resources,
                                    R.drawable.ic_arrow_left_white,
                                    theme
                            )
                    )
                    back_btn.setBackgroundResource(R.drawable.icon_btn_bg_gray_16dp)
                    share_btn.setImageResource(R.drawable.share_white_icon)
                    share_btn.setBackgroundResource(R.drawable.icon_btn_bg_gray_16dp)
                    favorite_btn.setImageResource(R.drawable.ic_favorite_white)
                    favorite_btn.setBackgroundResource(R.drawable.icon_btn_bg_gray_16dp)

                    loadHotelRooms()
                } else {
                    hotel = null
                    val emptyMsg: String?
                    val emptyTip: Int
                    // A server message comes with the no-data icon; without one, a generic message
                    // with the no-network icon is shown.
                    if (!response.body()?.result.isNullOrEmpty()) {
                        emptyMsg = response.body()?.result
                        emptyTip = R.drawable.no_data_icon
                    } else {
                        emptyMsg = getString(R.string.label_api_no_response)
                        emptyTip = R.drawable.no_network_icon
                    }
                    showStatus(STATUS_ERROR_SERVER, emptyTip, emptyMsg, 0)
                }
            } else {
                hotel = null
                showStatus(STATUS_ERROR_NETWORK)
            }
            // Runs on every response path, so favourite and share buttons are enabled only while a
            // hotel is held.
            setFavoriteState(hotel)
            setShareState(hotel)
        }

        override fun onFailure(call: Call<ApiResponse<HotelInfo>>, t: Throwable) {
            hotel = null
            showStatus(STATUS_ERROR_NETWORK)
            setFavoriteState(hotel)
            setShareState(hotel)
        }
    }

    private val hotelInfoCallback = HotelInfoCallback()

    /**
     * Failures are ignored, so no dialog appears. The dialog is shown only when the offer has an
     * image and left text.
     */
    private val ticketCallback = object : Callback<ApiResponse<ApiResponse.SendTicket>> {
        override fun onFailure(
                call: Call<ApiResponse<ApiResponse.SendTicket>>,
                t: Throwable
        ) {
        }

        override fun onResponse(
                call: Call<ApiResponse<ApiResponse.SendTicket>>,
                response: Response<ApiResponse<ApiResponse.SendTicket>>
        ) {
            if (response.isSuccessful && response.body()?.data != null) {
                val send = response.body()?.data
                if (!send?.image.isNullOrEmpty() && !send?.text_left.isNullOrEmpty() && !send?.text_left.isNullOrEmpty()) {
                    ticketDialog.cancelOutside(false)
                            .setActivityTicket(send!!)
                            .setSecondButton(View.OnClickListener {
                                // Claiming needs a logged-in user; with no token the click throws
                                // instead of sending the request.
                                userApi.postSendTicket(
                                        user?.auth_token ?: throw NullPointerException()
                                ).enqueue(
                                        sendTicketCallback
                                )
                                ticketDialog.dismiss()
                            })
                            .show()
                }
            }
        }
    }
    /**
     * Shows the server's result text, or a fixed fallback when the body has none; network failures
     * are ignored.
     */
    private val sendTicketCallback = object : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
        }

        override fun onResponse(
                call: Call<ApiResponse<Any>>,
                response: Response<ApiResponse<Any>>
        ) {
            val result = response.body()?.result ?: "领取出错"
            toast.show(result)
        }
    }

    /**
     * Last step of booking for sale types 0 and 3. loading is cleared first on every path so the
     * next tap works.
     */
    private val roomInfoCallback = object : Callback<ApiResponse<DailyPrices>> {
        override fun onFailure(call: Call<ApiResponse<DailyPrices>>, t: Throwable) {
            loading = false
            showStatus(STATUS_DONE)
            toast.show(resources.getString(R.string.label_api_no_response))
        }

        override fun onResponse(
                call: Call<ApiResponse<DailyPrices>>,
                response: Response<ApiResponse<DailyPrices>>
        ) {
            loading = false
            if (response.isSuccessful) {
                if (response.body() != null && response.body()!!.result_code == 0
                        && response.body()!!.data != null
                ) {
                    // A response with no daily price info counts as failure even when result_code
                    // is 0.
                    if (response.body()!!.data!!.info.isNotEmpty()) {
                        val intent = Intent()
                        showStatus(STATUS_DONE)
                        intent.setClass(this@HotelRoomActivity, OrderSubmitActivity::class.java)
                        val data = Bundle()
                        data.putSerializable("hotel_item", hotel)
                        data.putSerializable("room_item", selectedRoom)
                        data.putSerializable("info_item", response.body()!!.data!!)

                        // Sale code, position, discount name and submit type come from the fields
                        // selectRoom set before sending the request.
                        intent.putExtra("sale_code", saleCode)
                                .putExtra("sale_pos", salePos)
                                .putExtra("discount_name", discountName)
                                .putExtra("submit_type", submitType)
                        intent.putExtras(data)
                        startActivity(intent)
                    } else {
                        showStatus(STATUS_DONE)
                        toast.show(resources.getString(R.string.warning_get_room_failed))
                    }
                    // Returning here keeps the success case out of the error toasts below.
                    return
                }
                showStatus(STATUS_DONE)
                if (!response.body()?.result.isNullOrEmpty()) {
                    toast.show(response.body()?.result ?: "")
                } else {
                    toast.show(resources.getString(R.string.warning_get_room_failed))
                }
            } else {
                showStatus(STATUS_DONE)
                toast.show(resources.getString(R.string.label_api_no_response))
            }
        }
    }

    /**
     * After a sell-banner page returns, the fetched user is merged into the stored one and saved.
     * loadData then reloads the whole screen for that user.
     */
    private val userInfoCallback = object : Callback<ApiResponse<UserInfo>> {
        override fun onFailure(call: Call<ApiResponse<UserInfo>>, t: Throwable) {
        }

        override fun onResponse(
                call: Call<ApiResponse<UserInfo>>,
                response: Response<ApiResponse<UserInfo>>
        ) {
            if (response.isSuccessful && response.body() != null && response.body()!!.result_code == 0) {
                val dataInfo = response.body()!!.data
                if (dataInfo != null) {
                    val dataTmp = dataManager.getUser()
                    val data = Utils.mergeUserInfo(dataTmp, dataInfo, 0)
                    dataManager.saveUser(data)

                    loadData()
                } else {
                    toast.show(R.string.warning_user_generate_failed)
                }

            }
        }
    }

    //埋点信息
    private fun trackBooking() {
        // LinkedHashMap keeps the keys in insertion order. With no hotel loaded, toString on the
        // null code gives the text "null".
        val event = LinkedHashMap<String, String>()
        event["jdname_var"] = hotelName
        event["jdtype_var"] = brandCategory
        event["jdpinpai_var"] = brand
        event["fjtype_var"] = roomName
        event["price_name"] = priceName
        event["price_code"] = priceCode
        event["hotel_id"] = hotel?.code.toString()
        Analytics.trackWithParams("xqyudingClck", event)
    }

    /**
     * Turns the comma-separated tags into display names for the page-view event. For example,
     * "a,b," splits to a and b, with the trailing empty entry dropped. If the config maps a to an
     * object with name "Wifi" and has no b, tagArr is [Wifi], and stripping the brackets gives
     * "Wifi". Two names would give "X, Y".
     */
    private fun trackPageView() {
        val serviceConfig = preferenceManager.getTagConfig()
        val tagArr = ArrayList<String>()
        tags.split(",".toRegex()).dropLastWhile {
            it.isEmpty()
        }.toTypedArray().forEach {
            if (serviceConfig.has(it)) {
                val element = serviceConfig.get(it)
                // Only JSON-object entries with a non-blank name are used; other entries are
                // skipped.
                if (element.isJsonObject && element.asJsonObject.get("name").asString.isNotBlank()) {
                    tagArr.add(element.asJsonObject.get("name").asString)
                }
            }
        }
        val tagString = tagArr.toString().replace("[", "").replace("]", "")

        val event = LinkedHashMap<String, String>()
        event["jdname_var"] = hotelName
        event["jdtype_var"] = brandCategory
        event["jdpinpai_var"] = brand
        event["jdbiaoqian_var"] = tagString
        // lowestPrice and scoreSupport come from the latest room callback; before any response
        // they keep "0" and "否".
        event["jgjiudian_var"] = lowestPrice
        event["keyjifen_var"] = scoreSupport
        event["keyhuiquan_var"] = ""
        Analytics.trackWithParams(
                "jdxqPageview",
                event
        )
    }
}
