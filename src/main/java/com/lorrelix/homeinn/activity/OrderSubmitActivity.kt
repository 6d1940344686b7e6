/*
 * Drives the hotel order submission screen: it reads the chosen room, hotel and daily price data
 * from the launching intent, builds a SubmitAdapter that renders the form, and reacts to the
 * adapter's callbacks by opening dialogs or child activities. Results from those activities come
 * back through onActivityResult under fixed request codes and are pushed into the adapter. On
 * submit, submitOrder gathers the adapter's parameters into one JSON body, checks the contact
 * fields, records analytic flags in member fields, then sends the contact and order requests.
 * trackSuccess later reports those recorded fields, so it only carries meaningful values after
 * submitOrder has run.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.growingio.android.sdk.collection.GrowingIO
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.SubmitAdapter
import com.lorrelix.homeinn.alicredit.AliCreditValidActivity
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.CreditDialog
import com.lorrelix.homeinn.dialog.DescDialog
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.HomeInnViewDialog
import com.lorrelix.homeinn.dialog.PriceDetailDialog
import com.lorrelix.homeinn.dialog.RoomSelNumDialog
import com.lorrelix.homeinn.dialog.ScoreValidDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Coupon
import com.lorrelix.homeinn.model.DailyPrices
import com.lorrelix.homeinn.model.HotelInfo
import com.lorrelix.homeinn.model.HourRoomType
import com.lorrelix.homeinn.model.Invoice
import com.lorrelix.homeinn.util.CityRepository
import com.lorrelix.homeinn.util.Utils

import java.io.Serializable
import java.util.Calendar
import java.util.regex.Pattern

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Most UI state lives in the adapter; this activity only wires callbacks and dialogs. setupToolbar
 * creates the dialogs that the adapter callbacks use, so it has to run before the user can
 * interact.
 */
class OrderSubmitActivity : BaseActivity() {

    /**
     * Selects the submission flow: 1 is the score-mall order (per the comment in onCreate), 2 and
     * 3 submit directly, 0 checks guarantee fields first, and 2 also loads hour rules.
     */
    private var subType: Int = 0
    /**
     * Passed unchanged to the adapter; -1 when the intent has no "position" extra.
     */
    private var position = -1
    /**
     * Arrival hour currently chosen in the bottom time picker; setupToolbar gives it a start value
     * and a picker tap changes it.
     */
    private var bookHour = 0
    private var discountName: String? = null

    private lateinit var room: HourRoomType

    private lateinit var hotel: HotelInfo

    private lateinit var roomInfo: DailyPrices

    internal lateinit var dataManager: DataManager
    internal lateinit var progressDialog: HomeInnProgressDialog
    internal lateinit var toast: HomeInnToastDialog

    private lateinit var botViewDialog: HomeInnViewDialog
    private lateinit var descDialog: DescDialog
    private lateinit var priceDialog: PriceDetailDialog
    private lateinit var backAlert: HomeInnAlertDialog
    private lateinit var creditDialog: CreditDialog
    /**
     * Nullable because a new dialog is built each time the adapter asks for the room-count picker;
     * the stored reference lets the dialog's own callback dismiss it.
     */
    private var roomSelNumDialog: RoomSelNumDialog? = null
    private lateinit var validDialog: ScoreValidDialog

    private lateinit var checkView: View
    private lateinit var inflater: LayoutInflater

    internal lateinit var userApi: UserAPIService
    internal lateinit var orderApi: OrderAPIService
    private lateinit var hotelApi: HotelAPIService
    internal lateinit var adapter: SubmitAdapter

    /**
     * True when the last submitOrder call carried a non-empty validation code, which only happens
     * through the score validation dialog.
     */
    internal var scoreOrder = false

    /**
     * Scroll offset summed from RecyclerView dy deltas, clamped at 0, that drives the title bar
     * fade.
     */
    private var scrollY = 0

    /**
     * Created when the activity is constructed and reused for every order request.
     */
    private val orderCreateCallback = OrderCreateCallback(this)
    internal val contactCallback = ContactCallback(this)

    private val newContactCallback = NewContactCallback()

    /**
     * This field and those below hold one of two fixed labels or raw strings captured by
     * submitOrder, read later by trackSuccess.
     */
    private var mustPay = "否"
    private var amount = Integer.valueOf(1).toString()
    private var checkInTime = ""
    private var hasCoupon = "否"
    private var hasScore = "否"
    private var hasCredit = "否"
    private var hasTicket = "否"
    private var hasGift = "否"
    private var travelType = ""
    private var orderPrice = ""
    /**
     * Internal, so code outside this class can set it; this class only gives it an empty start
     * value and reads it in trackSuccess.
     */
    internal var orderDatetime = ""
    private var roomName = ""
    private var cityName = ""
    private var startDate = ""
    private var couponName = ""
    private var couponId = ""
    private var couponPrice = ""

    /**
     * Runs in a fixed order: extract extras, create services and dialogs-in-waiting, build the
     * adapter with its callbacks, then setupToolbar, then coupon preselection, then button and
     * price setup, attach the adapter, start network loads and add the scroll listener. The
     * tracing calls bracket the method, and each early exit ends the trace first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        // room_item is required. If it is missing, the create trace is closed before the exception
        // is thrown, so tracing is not left open.
        val roomItem = intent.getSerializableExtra("room_item") ?: run {
            NBSAppInstrumentation.activityCreateEndIns()
            throw TypeCastException("null cannot be cast to non-null type com.lorrelix.homeinn.model.Room")
        }
        room = roomItem as HourRoomType
        // info_item is optional. If the extra is absent, an empty DailyPrices stands in, but if
        // the key exists with a null value, the activity throws.
        roomInfo = if (intent.hasExtra("info_item")) {
            val infoItem = intent.getSerializableExtra("info_item") ?: run {
                NBSAppInstrumentation.activityCreateEndIns()
                throw TypeCastException("null cannot be cast to non-null type com.lorrelix.homeinn.model.RoomInfo")
            }
            infoItem as DailyPrices
        } else {
            DailyPrices()
        }
        subType = intent.getIntExtra("submit_type", 0)
        position = intent.getIntExtra("position", -1)
        discountName = if (intent.hasExtra("discount_name")) intent.getStringExtra("discount_name") else null
        // If no hotel_item extra is present, an empty HotelInfo is used.
        val h = if (intent.getSerializableExtra("hotel_item") != null) {
            intent.getSerializableExtra("hotel_item") as HotelInfo?
        } else {
            HotelInfo()
        }
        if (h == null) {
            onBackPressed()
            NBSAppInstrumentation.activityCreateEndIns()
            return
        }
        hotel = h

        setContentView(R.layout.activity_order_submit)

        dataManager = DataManager(this)
        creditDialog = CreditDialog(this)
        progressDialog = HomeInnProgressDialog(this)
        toast = HomeInnToastDialog(this)
        // Each API service is built with the same DataManager, so all three share its stored
        // session data.
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager, true)
        orderApi = ApiFactory.create(OrderAPIService::class.java, dataManager, true)
        hotelApi = ApiFactory.create(HotelAPIService::class.java, dataManager, true)
        inflater = LayoutInflater.from(this)

        //活动弹窗提示
        if (roomInfo.activity != null && roomInfo.activity!!.pop && roomInfo.activity?.pop_content?.isNotEmpty() == true) {
            toast.show(roomInfo.activity?.pop_content ?: "")
        }

        val rv = findViewById<RecyclerView>(R.id.submit_rv)
        rv.layoutManager = LinearLayoutManager(this)
        // Quick-booking mode requires sale_pos to be a valid index into room.sale and that sale's
        // rules to have speed_up set. A missing sale_pos gives -1 and so false.
        val isQuick = intent.getIntExtra("sale_pos", -1).run {
            this >= 0 && this < room.sale.size && room.sale[intent.getIntExtra("sale_pos", -1)].rules?.speed_up == true
        }
        // Each setter returns the adapter, so the chain below registers every callback before the
        // adapter is assigned to the field. The request codes passed to startActivityForResult
        // match the branches in onActivityResult.
        adapter = SubmitAdapter(this, room, hotel, roomInfo, subType, isQuick, position).setAccount(dataManager.getLocation(), intent.getStringExtra("sale_code"), intent.getIntExtra("sale_pos", -1)).setCallback {
            Analytics.onEvent("book_hotel_submit_contact")
            startActivityForResult(Intent(this@OrderSubmitActivity, UserContactActivity::class.java).putExtra("is_sel", true), 276)
        }.setOnTicketSelect { tickets, ticketDates, coupons, selTicket, i, couponsByDate ->
            Analytics.onEvent("book_hotel_submit_preferential")
            val intent = Intent(this, CouponSelActivity::class.java)
            val b = Bundle()
            b.putSerializable("ticket_date", ticketDates as Serializable)
            b.putSerializable("date_ticket", tickets as Serializable)
            b.putSerializable("coupon_item", coupons as Serializable)
            b.putSerializable("sel_ticket", selTicket as Serializable)
            b.putSerializable("coupons_by_date", couponsByDate as Serializable)
            intent.putExtra("coupon_price", i)
            intent.putExtras(b)
            startActivityForResult(intent, 277)
        }.setOnInvoiceSel {
            Analytics.onEvent("book_hotel_submit_invoice")
            val intent = Intent(this, UserInvoiceActivity::class.java)
            intent.putExtra("sel_model", true)
            intent.putExtra("support_special", hotel.service?.contains("1045") == true)
            startActivityForResult(intent, 279)
        }.setOnCreditSel { credit ->
            Analytics.onEvent("book_hotel_submit_credit")
            // The credit dialog's confirm action receives the current credit state. When credit is
            // not yet valid, it launches the external validation activity (request 278), whose OK
            // result sets credit valid; otherwise it clears the valid flag directly.
            creditDialog.credit(credit) {
                if (!credit) {
                    startActivityForResult(
                            Intent(this, AliCreditValidActivity::class.java)
                                    .putExtra("name", adapter.getUserName())
                                    .putExtra("code", adapter.getUserInfo()!!.ctf_code)
                                    .putExtra("price", adapter.getTotalPrice()),
                            278)
                } else {
                    adapter.setCreditValid(!credit)
                }
            }.show()
        }.setShowMallDesc {
            Analytics.onEvent("book_hotel_submit_mall")
            descDialog.title(it.name).desc(it.desc).show()
        }.setShowScoreDesc {
            // Assumes score_rule is present whenever the adapter offers the score description; a
            // null value throws here.
            val describe = roomInfo.score_rule!!
            descDialog.title(getString(R.string.label_order_score_desp_title)).desc(Utils.html(describe.intro))
                    .show()
        }.setSetTotalPrice {
            // Recomputes the bottom bar each time the adapter reports a price change. Score orders
            // show points; others show total plus ticket price, e.g. 300 + 50 displays 350 with
            // the currency suffix.
            if (subType == 1) {
                findViewById<TextView>(R.id.order_price_text)?.text = "${adapter.getScorePrice()}积分"
            } else {
                findViewById<TextView>(R.id.order_price_text)?.text = "${adapter.getTotalPrice() + adapter.getTicketPrice()}元"
            }
            if (adapter.getReduceMoney() > 0) {
                findViewById<TextView>(R.id.promo_text)?.text = "已减${adapter.getReduceMoney()}元"
                findViewById<TextView>(R.id.promo_text)?.visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.promo_text)?.visibility = View.GONE
            }
        }.setBook {
                    Analytics.onEvent("book_hotel_submit_ticket")
                    val intent = Intent(this, LandmarkTicketActivity::class.java)
                    startActivityForResult(intent, 280)
                }.setBookStudyTicket {
                    botViewDialog.show()
                }.setAddContact {
                    Analytics.onEvent("contact_add_contact")
                    startActivityForResult(Intent(this, ContactSystemActivity::class.java), 281)
                }.setOnShowApplicantDesc {
                    descDialog.title("被保人说明").desc(it.applicant_desc).show()
                }.setShowNumSel{maxRoomCount, reserveCount ->
                    Log.d("upsilon", "RoomSelNumDialog > $maxRoomCount > $reserveCount")
                    // The selected count is pushed into the adapter before the dialog closes.
                    roomSelNumDialog = RoomSelNumDialog(this, maxRoomCount, reserveCount) {
                        adapter.setRoomNum(it)
                        roomSelNumDialog?.dismiss()
                    }
                    roomSelNumDialog?.show()
                }

        // Must follow adapter construction because setupToolbar calls adapter.setArriveHour, and
        // must precede user interaction because it creates the dialogs the callbacks above use.
        setupToolbar()
        if (adapter.getReduceMoney() > 0) {
            findViewById<TextView>(R.id.promo_text)?.text = "已减${adapter.getReduceMoney()}元"
            findViewById<TextView>(R.id.promo_text)?.visibility = View.VISIBLE
        }

        //处理一日一券
        if (roomInfo.coupons.isNotEmpty()) {
            // These three views of the same coupons feed both the preselection below and the
            // coupon selection screen.
            val ticketDates = Utils.getCouponDates(roomInfo.coupons)
            val tickets = Utils.getDateTickets(roomInfo.coupons)
            val coupons = Utils.getCouponMap(roomInfo.coupons)
            val dateTickets = HashMap<String, String>()   //选中的优惠券的id
            // Automatic coupon selection is skipped only when an activity offers a reduction and
            // does not allow coupons alongside it.
            val i = roomInfo.activity == null || roomInfo.activity?.reduce != true || roomInfo.activity?.can_coupon == true
            if (i) {
                // Picks the highest-priced ticket not yet taken for each date. Example: date A has
                // T1 (30) and T2 (20); date B has T1 (30) and T3 (10). A takes T1, B skips T1
                // because it is already marked selected and takes T3, so couponMoney is 40.
                var couponMoney = 0
                for (coupon in roomInfo.coupons) {
                    // Sorting descending by actual_price makes the first unselected ticket the
                    // most valuable one.
                    val data = sortTicketsByPrice(coupon.tickets)
                    for (s in data) {
                        Log.d("upsilon", "list >  ${s.ticket_no} : ${s.actual_price}")
                    }
                    // Tickets absent from the coupon map are skipped like already-selected ones.
                    // If every ticket for a date is skipped, that date gets no entry.
                    for (ticket in data) {
                        val selected = coupons[ticket.ticket_no]
                        if (selected == null || selected.isSel) {
                            continue
                        }
                        Log.d("upsilon", "date > ${coupon.date}: id > ${ticket.ticket_no} : actual_price > ${ticket.actual_price}")
                        // Marking the ticket selected in the shared map is what stops a later date
                        // from choosing it again.
                        dateTickets[coupon.date] = ticket.ticket_no.also { coupons[it]!!.isSel = true }
                        couponMoney += ticket.actual_price
                        break
                    }
                }

                // The adapter receives the preselection even when the total is 0.
                adapter.setDailyCoupons(tickets, ticketDates, coupons, dateTickets, couponMoney)
            }
        }

        // The points check runs once here against the user info available now. Example: 500 points
        // per room times 2 rooms is 1000, which exceeds 800 points, so the button is disabled.
        if (subType == 1) {//如果是积分商城提交订单：
            if (adapter.getUserInfo() != null && adapter.getScorePrice() * adapter.getRoomNum() > adapter.getUserInfo()!!.points) {
                findViewById<Button>(R.id.commit_order_btn).text = getString(R.string.label_score_not_enough)
                findViewById<Button>(R.id.commit_order_btn).isEnabled = false
            } else {
                findViewById<Button>(R.id.commit_order_btn).text = getString(R.string.label_submit_score_order)
                findViewById<Button>(R.id.commit_order_btn).isEnabled = true
            }
            // The price detail dialog reads the adapter's values at tap time, so it reflects
            // changes made after onCreate.
            findViewById<LinearLayout>(R.id.price_click_layout).setOnClickListener { _  ->
                priceDialog.setScoreRoom(roomInfo, adapter.getRoomNum(), adapter.getScorePrice())
                priceDialog.show()
            }
        } else {
            findViewById<Button>(R.id.commit_order_btn).text = getString(R.string.label_submit_order)
            findViewById<LinearLayout>(R.id.price_click_layout).setOnClickListener { _ ->
                priceDialog.setRoom(roomInfo, adapter.getRoomNum(), adapter.getAddServices(), adapter.getTotalPrice(), adapter.getCouponMoney(), adapter.getTicketOrder(), adapter.getTicketPrice(), adapter.getDiscountMoney(), discountName, adapter.getActivityName(), adapter.getActivityMoney())
                priceDialog.show()
            }
        }

        if (subType == 1) {
            findViewById<TextView>(R.id.order_price_text)?.text = adapter.getScorePrice().toString() + "积分"
        } else {
            findViewById<TextView>(R.id.order_price_text)?.text = "${adapter.getTotalPrice() + adapter.getTicketPrice()}元"
        }

        // Subtypes 2 and 3 submit directly. Subtype 0 first requires the guarantee number and both
        // names when the adapter needs a guarantee. Any other value, including the score order,
        // opens the validation dialog, whose book callback calls submitOrder with the entered
        // code.
        findViewById<Button>(R.id.commit_order_btn).setOnClickListener { _ ->
            when (subType) {
                // An empty code marks the order as not a score order in submitOrder.
                2, 3 -> submitOrder("")
                0 -> {
                    if (adapter.isNeedGuarantee()) {
                        if (adapter.getGuaranteeNum().isBlank()) {
                            toast.show(R.string.warning_need_guarantee_num)
                            return@setOnClickListener
                        }
                        if (adapter.getGuaranteeFirstName().isBlank()) {
                            toast.show(R.string.warning_need_guarantee_f_name)
                            return@setOnClickListener
                        }
                        if (adapter.getGuaranteeLastName().isBlank()) {
                            toast.show(R.string.warning_need_guarantee_l_name)
                            return@setOnClickListener
                        }
                    }
                    // Reached only when no guarantee is needed or all three guarantee fields are
                    // non-blank.
                    submitOrder("")
                }
                else -> validDialog.setContent(Utils.html(getString(R.string.score_valid_message_format, adapter.getScorePrice() * adapter.getRoomNum()))).show()
            }
        }
        findViewById<RecyclerView>(R.id.submit_rv).adapter = adapter

        // The default invoice is fetched only for subtype 0 rooms without is_btg and for subtype
        // 2.
        if (subType == 0 && !roomInfo.is_btg) {
            loadFestivalProgress()
        } else if (subType == 2) {
            loadFestivalProgress()
        }

        findViewById<TextView>(R.id.order_hotel_name).text = hotel.name
        findViewById<ImageView>(R.id.back).setOnClickListener {
            onBackPressed()
        }

        // b is the 60dp fade end and c the 20dp fade length, both in pixels. At density 2.0, b is
        // 120 and c is 40, so the bar becomes opaque from 80px of scroll and stays fully
        // transparent up to 40px.
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val b = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, metrics).toInt()
        val c = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, metrics).toInt() //标题渐变的距离
        // Because scrollY sums deltas rather than reading an absolute position, the clamp to 0
        // keeps overscroll from pushing it negative.
        findViewById<RecyclerView>(R.id.submit_rv).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                scrollY += dy
                if (scrollY < 0) {
                    scrollY = 0
                }
                val color: Int
                val textColor: Int
                // Past b - c the title bar turns white with dark text and a light status bar.
                if (scrollY >= b - c) {
                    color = Color.argb(255, 255, 255, 255)
                    textColor = Color.argb(255, 49, 51, 54)
                    Utils.setLightStatusBar(true, window.decorView)
                } else if (scrollY <= b - 2 * c) {
                    color = Color.argb(0, 255, 255, 255)
                    textColor = Color.argb(255, 255, 255, 255)
                    Utils.setLightStatusBar(false, window.decorView)
                } else {
                    // Between the two thresholds, alpha is scaled linearly from the scroll
                    // position relative to b - c over a span of c.
                    val alpha = ((scrollY - b + c) / c.toFloat() * 255).toInt()
                    color = Color.argb(alpha, 255, 255, 255)
                    textColor = Color.argb(alpha, 0, 0, 0)
                }
                findViewById<LinearLayout>(R.id.layout_order_submit_title).setBackgroundColor(color)
                findViewById<TextView>(R.id.order_hotel_name).setTextColor(textColor)
            }
        })

        // Hour rules are only loaded for subtype 2, after the adapter is attached, so setHourRules
        // can update a live list.
        if (subType == 2) {
            loadHourRules()
        }
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Records a page view each time the screen returns to the foreground, between the resume trace
     * calls.
     */
    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        GrowingIO.getInstance().track("tjddPageview")
        NBSAppInstrumentation.activityResumeEndIns()
    }

    /**
     * Despite its name, this loads the user's default invoice. The first array element goes to the
     * adapter; an empty or unsuccessful response leaves the adapter unchanged, and a network
     * failure clears the invoice.
     */
    private fun loadFestivalProgress() {
        userApi.getDefaultInvoice(dataManager.getAuthToken())
                .enqueue(object : Callback<ApiResponse<Array<Invoice>>> {
                    override fun onResponse(call: Call<ApiResponse<Array<Invoice>>>,
                                            response: Response<ApiResponse<Array<Invoice>>>) {
                        // Only a successful HTTP response dismisses the progress dialog here.
                        if (response.isSuccessful) {
                            progressDialog.dismiss()
                            val invoices = response.body()?.data
                            if (invoices != null && invoices.isNotEmpty()) {
                                val invoice = invoices[0]
                                adapter.setInvoice(invoice)
                            }
                        }
                    }

                    override fun onFailure(call: Call<ApiResponse<Array<Invoice>>>, t: Throwable) {
                        adapter.setInvoice(null)
                    }
                })
    }

    /**
     * Builds every dialog field the adapter callbacks and onBackPressed rely on, then the
     * arrival-time picker.
     */
    private fun setupToolbar() {
        // Only the first button finishes the activity; the second just closes the dialog.
        backAlert = HomeInnAlertDialog(this).cancelable(true).cancelOutside(true)
                .setContent(R.string.warning_order_submit_back)
                .setFirstButton(R.string.label_order_submit_back_ok, View.OnClickListener {
                    finish()
                })
                .setSecondButton(R.string.label_order_submit_back_cancel, View.OnClickListener { })

        // The score dialog shares the activity's toast, progress dialog and order API, and its
        // book action feeds the entered code to submitOrder.
        validDialog = ScoreValidDialog(this)
                .initContent(toast, progressDialog, orderApi)
                .book { s -> submitOrder(s) }
        validDialog.setCanceledOnTouchOutside(false)

        priceDialog = PriceDetailDialog(this)

        descDialog = DescDialog(this)

        botViewDialog = HomeInnViewDialog(this, R.style.AppDialog_White_Bottom)
                .setBottomStyle()

        // The earliest arrival is next hour, clamped to 8..20; the picker offers that hour and the
        // next, capped at 20. At 14:xx it offers 15 and 16; at 03:xx it offers 8 and 9; at 23:xx
        // only 20.
        val bookStartTime = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1
        val start = if (bookStartTime < 8) {
            8
        } else {
            bookStartTime
        }
        bookHour = if (start > 20) 20 else start
        var end = bookHour + 1
        if (end > 20) {
            end = 20
        }

        // The adapter starts with the default hour even if the picker is never opened.
        adapter.setArriveHour(bookHour)

        val v = inflater.inflate(R.layout.dialog_submit_time, null, false)
        val container = v.findViewById<ViewGroup>(R.id.time_container)
        // The first row is always bookHour, so checkView is set on the first pass before any click
        // handler can read it.
        for (i in bookHour..end) {
            val child = inflater.inflate(R.layout.item_checker, container, false)
            val click = child.findViewById<View>(R.id.check_layout)
            click.tag = i
            if (i == bookHour) {
                checkView = click
                click.findViewById<ImageView>(R.id.check_tag).isSelected = true
            }
            click.findViewById<ImageView>(R.id.check_logo).visibility = View.GONE
            click.findViewById<TextView>(R.id.check_text).text = getString(R.string.time_format, i)

            // Moves the check mark from the previous row to the tapped one and stores the tapped
            // hour, kept in the view's tag, into bookHour and the adapter.
            click.setOnClickListener { v: View ->
                checkView.findViewById<ImageView>(R.id.check_tag).isSelected = false
                bookHour = v.tag as Int
                adapter.setArriveHour(bookHour)
                v.findViewById<ImageView>(R.id.check_tag).isSelected = true
                checkView = v
            }
            v.findViewById<TextView>(R.id.check_btn_yes).setOnClickListener { botViewDialog.dismiss() }
            container.addView(child)
        }
        botViewDialog.setContentViews(v)
    }

    /**
     * Returns a new array, leaving the coupon's own tickets array in its original order.
     */
    private fun sortTicketsByPrice(tickets: Array<Coupon>): Array<Coupon> {
        return tickets.sortedWith(PriceComparator()).toTypedArray()
    }

    /**
     * Orders coupons by actual_price from highest to lowest; e.g. prices 10, 30, 20 sort to 30,
     * 20, 10. Equal prices compare as 0.
     */
    private class PriceComparator : Comparator<Coupon> {
        override fun compare(o1: Coupon, o2: Coupon): Int {
            if (o1.actual_price > o2.actual_price) {
                return -1
            } else if (o1.actual_price == o2.actual_price) {
                return 0
            }
            return 1
        }
    }

    /**
     * Request codes come from the launches in onCreate; -1 is Activity.RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Contacts chosen from the app's list (276) and from the system contacts (281) are
            // applied the same way.
            276 -> {
                if (resultCode == -1 && data != null) {
                    adapter.setContact(data.getStringExtra("name"), data.getStringExtra("phone"))
                }
            }
            281 -> {
                if (resultCode == -1 && data != null) {
                    adapter.setContact(data.getStringExtra("name"), data.getStringExtra("phone"))
                }
            }
            // The landmark ticket screen returns its order as a JSON string, which is parsed into
            // an object for the adapter.
            280 -> {
                if (resultCode == -1) {
                    val parser = JsonParser()
                    val element = parser.parse(data?.getStringExtra("json"))
                    val json = element.asJsonObject
                    adapter.setTicketJson(json)
                }
            }
            // The coupon screen returns the same map kinds that were sent to it plus the new
            // total. A missing sel_ticket map becomes empty.
            277 -> {
                if (resultCode == -1 && data != null) {
                    val ticketsByDate = data.extras?.getSerializable("date_ticket") as HashMap<String, Array<String>>
                    val couponsById = data.extras?.getSerializable("coupon_item") as HashMap<String, Coupon>
                    val selTicket = data.extras?.getSerializable("sel_ticket") as HashMap<String, String>?
                            ?: HashMap()
                    val totalCouponMoney = data.getIntExtra("coupon_price", 0)
                    adapter.setSelectedTickets(ticketsByDate, couponsById, selTicket, totalCouponMoney)
                }
            }
            // Only an OK result from the credit validation screen marks credit as valid.
            278 -> {
                if (resultCode == -1) {
                    adapter.setCreditValid(true)
                }
            }
            // Unlike the other branches, any non-OK result or missing data clears the invoice by
            // passing null.
            279 -> {
                val invoice: Invoice? = if (resultCode == -1 && data != null) {
                    data.getSerializableExtra("invoice_data") as Invoice
                } else {
                    null
                }
                adapter.setInvoice(invoice)
            }
        }
    }

    /**
     * Builds and sends the order. A non-empty code marks it as a score order. Contact problems are
     * reported by toast, and the requests go out only when both contact fields pass.
     */
    private fun submitOrder(code: String) {
        scoreOrder = !code.isEmpty()
        // Each adapter parameter becomes a top-level JSON property; guarantee and ticket data are
        // then added as nested values.
        val map = adapter.getOrderParams(code)
        val gson = Gson()
        val json = JsonObject()
        for (entry in map.entries) {
            json.addProperty(entry.key, entry.value)
        }
        if (adapter.isNeedGuarantee()) {
            json.add("guarantee", gson.toJsonTree(adapter.getGuarantee()))
            val card = HashMap<String, String>()
            card["card_type"] = adapter.getCardType()
        }
        if (adapter.isTicketSelected()) {
            json.add("lmm_order", adapter.getTicketOrder())
        }
        // The contact values are read back from the assembled JSON, so they are exactly what the
        // order body will carry.
        val contactName = gson.fromJson(json["contact_name"], String::class.java)
        val contactPhone = gson.fromJson(json["contact_phone"], String::class.java)
        // Name and phone are checked separately, so both problems can produce a toast in one tap.
        if (contactName.isNullOrEmpty()) {
            toast.show(R.string.label_contact_name)
        } else if (Utils.isNameInvalid(contactName)) {
            toast.show(R.string.label_contact_format_error)
        }
        if (contactPhone.isNullOrEmpty()) {
            toast.show(R.string.label_contact_number)
        } else if (!isValidPhone(contactPhone)) {
            toast.show(R.string.label_contact_number_error)
        }
        // the guarantee card data is kept out of the log
        val logJson = JsonObject()
        // Every property except guarantee is copied into the logged JSON.
        for (entry in json.entrySet()) {
            if (entry.key != "guarantee") {
                logJson.add(entry.key, entry.value)
            }
        }
        Utils.log("json-->$logJson")
        //data analytic
        mustPay = if (json.has("must_pay")) {
            if (json["must_pay"].asString == "1") {
                "是"
            } else {
                "否"
            }
        } else {
            "否"
        }
        // Assumes the parameters always include amount; a missing key would make this throw.
        amount = json["amount"].asString
        checkInTime = adapter.getCheckInTime()
        hasCoupon = if (json.has("daily_coupons") && json["daily_coupons"].asString.isNotEmpty()) {
            "是"
        } else {
            "否"
        }
        hasScore = if (adapter.isScoreUsed()) {
            "是"
        } else {
            "否"
        }
        // The date comes from start_date when present, otherwise from start_time.
        startDate = if (json.has("start_date")) {
            json["start_date"].asString
        } else {
            json["start_time"].asString
        }
        roomName = room.room_name
        orderPrice = adapter.getTotalPrice().toString()
        // Known travel types map to fixed labels; any other value is recorded as empty.
        travelType = adapter.getTravelType()
        when (travelType) {
            "business" -> travelType = "商务"
            "travel" -> travelType = "旅游"
            "rest" -> travelType = "休闲"
            else ->{
                travelType = ""
            }
        }
        // Any added service counts as a gift for analytics.
        hasGift = if (adapter.getAddServices().size > 0) {
            "是"
        } else {
            "否"
        }
        hasTicket = if (adapter.isTicketSelected()) "是" else "否"
        couponName = adapter.getCouponName()
        couponId = adapter.getCouponId()
        couponPrice = adapter.getCouponPrice()
        hasCredit = if (!adapter.isCreditUsed()) {
            "否"
        } else {
            "是"
        }
        //data analytic done
        if (contactName.isNotEmpty() && contactPhone.isNotEmpty() && isValidPhone(contactPhone) && !Utils.isNameInvalid(contactName)) {
            // The contact save and the order creation are sent back to back as independent calls,
            // with no ordering between their responses.
            progressDialog.show()
            val contactBody = HashMap<String, String>()
            contactBody["auth_token"] = dataManager.getAuthToken()
            contactBody["name"] = contactName
            contactBody["mobile"] = contactPhone
            userApi.postNewContact(contactBody).enqueue(newContactCallback)
            orderApi.bodyCreateOrder(json).enqueue(orderCreateCallback)
        }
    }

    /**
     * Back presses, including the toolbar back icon, ask for confirmation instead of closing; only
     * the dialog's confirm button finishes the activity.
     */
    override fun onBackPressed() {
        backAlert.show()
    }

    /**
     * Requires exactly 11 characters, a leading 1 and digits only. "13800000000" passes; a
     * 10-digit value or one starting with 2 fails.
     */
    private fun isValidPhone(phone: String): Boolean {
        val compile = Pattern.compile("1[0-9]*")
        return !(phone.length != 11 || !compile.matcher(phone).matches())
    }

    /**
     * Dismisses the dialogs that may still be showing, so none remain attached to the destroyed
     * window.
     */
    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
        progressDialog.dismiss()
        validDialog.dismiss()
        priceDialog.dismiss()
    }

    /**
     * Fetches hour-room rules for this hotel and room type. Results are applied only when
     * result_code is 0; missing rules or coupons are replaced by empty values.
     */
    private fun loadHourRules() {
        val q = HashMap<String, String>()
        q["room_type"] = room.room_type
        q["hotel_code"] = hotel.code
        q["auth_token"] = dataManager.getAuthToken()
        hotelApi.getHourRules(q).enqueue(object : Callback<ApiResponse<DailyPrices.HourRules>> {
            override fun onResponse(call: Call<ApiResponse<DailyPrices.HourRules>>, response: Response<ApiResponse<DailyPrices.HourRules>>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    val resultCode = body?.result_code
                    if (resultCode != null && resultCode == 0) {
                        adapter.setHourRules(body.data?.rules ?: "", body.data?.coupons ?: ArrayList())
                    }
                }
            }

            override fun onFailure(call: Call<ApiResponse<DailyPrices.HourRules>>, t: Throwable) {
            }

        })
    }

    /**
     * Records the key press for tracing, then defers to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The restart, start and stop overrides only bracket the super calls with tracing
     * notifications.
     */
    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }

    companion object

    /**
     * Reports the values captured during the last submitOrder together with hotel fields. The
     * booking city comes from the hotel's city code, and the current city from the stored
     * location, each empty when unknown.
     */
    internal fun trackSuccess() {
        //data analytic
        cityName = CityRepository.findCity(this, hotel.city_code)?.name ?: ""
        val currentCity = dataManager.getLocation()?.cityName ?: ""
        Analytics.onEventWithParams("ydSuccess", mapOf(
                "jdname_var" to hotel.name,
                "ifyufu_var" to mustPay,
                "jianshuyd_var" to amount,
                "ruzhutime_var" to checkInTime,
                "ifhuiquan_var" to hasCoupon,
                "ifjifen_var" to hasScore,
                "ifmenpiao_var" to hasTicket,
                "ifzengzhi_var" to hasGift,
                "ifxinyong_var" to hasCredit,
                "cxmudi_var" to travelType,
                "ddmoney_var" to orderPrice,
                "yd_successdata_var" to orderDatetime,
                "yd_ruzhudata_var" to startDate,
                "dangqian_city_var" to currentCity,
                "yuding_city_var" to cityName,
                "jdtype_var" to hotel.brand_category,
                "jdpinpai_var" to hotel.brand,
                "fjtype_var" to roomName,
                "ifhuiquan_var_name" to couponName,
                "ifhuiquan_var_price" to couponPrice,
                "ifhuiquan_var_id" to couponId,
                "hotel_id" to hotel.code))
        //data analytic done
    }
}
