/*
 * Drives a screen for extending an existing hotel order by more nights, starting from an order
 * code passed in the launching Intent. onCreate reads the order fields and wires RenewAdapter
 * callbacks for date, room, coupon, invoice and price changes. loadData then fetches the order
 * detail, which triggers the room-list and default-invoice requests, and choosing a room calls
 * loadRoomInfo, whose daily prices reveal the list. The submit button turns the adapter's order
 * parameters into a JSON create-order request and opens a pay dialog on success. The stay range
 * lives in startCalendar and endCalendar, and the hotel and room strings are shared by the
 * room-list and room-price requests, while RenewAdapter holds the selection and price state.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.growingio.android.sdk.autoburry.VdsAgent
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.RenewAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.DateChoiceDialog
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.OrderPayDialog
import com.lorrelix.homeinn.dialog.PriceDetailDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Coupon
import com.lorrelix.homeinn.model.DailyPrices
import com.lorrelix.homeinn.model.HourRoomType
import com.lorrelix.homeinn.model.Invoice
import com.lorrelix.homeinn.model.LoginData
import com.lorrelix.homeinn.model.OrderCreateResult
import com.lorrelix.homeinn.model.OrderInfo
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.util.CalendarHelper
import com.lorrelix.homeinn.util.Utils

import kotlinx.android.synthetic.main.activity_self_service_renew.*

import java.util.Calendar
import java.util.HashMap
import java.util.regex.Pattern

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every request that shows progressDialog dismisses it on each path of its callback, so a new
 * request path must do the same or the dialog stays on screen.
 */
class SelfServiceRenewActivity : BaseActivity() {
    /**
     * Public Java field for the tracing instrumentation; nothing in this class reads or writes it.
     */
    @JvmField
    var _nbs_trace: NBSTraceUnit? = null

    /**
     * All set in onCreate; reading one before its assignment there throws
     * UninitializedPropertyAccessException, so new code in onCreate must respect that order.
     */
    private lateinit var dataManager: DataManager
    private lateinit var toast: HomeInnToastDialog
    private lateinit var layoutInflater: LayoutInflater
    private lateinit var userApi: UserAPIService
    private lateinit var orderApi: OrderAPIService
    private lateinit var hotelApi: HotelAPIService
    private lateinit var adapter: RenewAdapter

    /**
     * progressDialog is assigned near the end of onCreate, after the adapter's first setDates
     * call, while priceDialog is only read from click listeners.
     */
    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var priceDialog: PriceDetailDialog

    /**
     * Read once from DataManager in onCreate and not reloaded, even after userInfoCallback saves a
     * merged copy.
     */
    private var userInfo: UserInfo? = null
    /**
     * When both userInfo and payRule are present and payRule.must_pay is true, every room-price
     * request sends must_pay "1".
     */
    private var payRule: LoginData? = null

    /**
     * Only the coupon and invoice codes are handled in onActivityResult; the other two are not
     * used in this class.
     */
    private val requestCodeReserved1 = 0x114
    private val requestCodeCoupon = 0x115
    private val requestCodeReserved2 = 0x116
    private val requestCodeInvoice = 0x117

    private var orderDetail: OrderInfo? = null

    /**
     * Replaced by each successful room-list response and reset to empty on a transport failure or
     * an unsuccessful HTTP response.
     */
    private var rooms: Array<HourRoomType> = arrayOf()

    /**
     * The renewal range: start is the old departure date and end is the following day at 23:59:59.
     * The date dialog only replaces the end; start stays fixed.
     */
    private var startCalendar: Calendar = Calendar.getInstance()
    private var endCalendar: Calendar = Calendar.getInstance()

    /**
     * Empty until filled from the Intent or, for router launches, from the order detail; an empty
     * hotelName is the signal that the detail must fill them. orderCode is later replaced by the
     * new order's code.
     */
    private var orderCode: String = ""
    private var roomType: String = ""
    private var roomName: String = ""
    private var hotelName: String = ""
    private var hotelCode: String = ""
    private var endDate: String = ""
    /**
     * Name of the chosen sale offer, passed to the price-detail dialog; reset to empty when a
     * plain room type is chosen.
     */
    private var discountName: String = ""


    /**
     * Never changed in this class, so both request builders always take their 0 branch.
     */
    private var requestMode = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_self_service_renew)
        changeTitle("续住")

        // A router launch supplies only the order code, so the other fields and both calendars
        // keep their defaults until the order detail arrives.
        if (intent.hasExtra("from_router")) {
            orderCode = intent.getStringExtra("ordercode")
        } else {
            orderCode = intent.getStringExtra("order_code")
            hotelName = intent.getStringExtra("hotel_name")
            hotelCode = intent.getStringExtra("hotel_code")
            roomName = intent.getStringExtra("room_name")
            roomType = intent.getStringExtra("room_type")
            endDate = intent.getStringExtra("end_date")

            // Example: with end_date on the 5th, start is the 5th as parsed and end becomes the
            // 6th at 23:59:59, so the default range reaches the end of the next day.
            startCalendar = Utils.getStringDate(endDate, "yyyy-MM-dd")
            endCalendar = Utils.getStringDate(endDate, "yyyy-MM-dd")
            endCalendar.set(Calendar.HOUR_OF_DAY, 23)
            endCalendar.set(Calendar.MINUTE, 59)
            endCalendar.set(Calendar.SECOND, 59)
            endCalendar.add(Calendar.DAY_OF_MONTH, 1)

        }

        dataManager = DataManager(this)
        toast = HomeInnToastDialog(this)

        userApi = ApiFactory.create(UserAPIService::class.java, dataManager, true)
        orderApi = ApiFactory.create(OrderAPIService::class.java, dataManager, true)
        hotelApi = ApiFactory.create(HotelAPIService::class.java, dataManager, true)

        layoutInflater = LayoutInflater.from(this)

        userInfo = dataManager.getUserInfo()

        // Keyed by the auth token; with no stored user the key is null and the result depends on
        // DataManager.
        payRule = dataManager.getLoginData(userInfo?.auth_token)

        changeNavigationIcon(R.drawable.ic_arrow_left_white)
        changeNavigationBackgroundColor(R.color.submit_title_color)
        changeTitleTextColor(R.color.white_text_color)
        setNavigationSplitVisible(false)

        // Pull-to-refresh and load-more are off; reloads happen only through refreshRoomList and
        // loadRoomInfo.
        rv_renew_submit.layoutManager = LinearLayoutManager(this)
        rv_renew_submit.setPullLoadMoreEnable(false)
        rv_renew_submit.setPullRefreshEnable(false)
        rv_renew_submit.setHeaderBackgroundColor(
                ResourcesCompat.getColor(resources, R.color.submit_title_color, theme))

        // Each builder call registers a callback the adapter invokes when its rows ask for an
        // action; the adapter starts with the Intent values, which are still empty for router
        // launches.
        adapter = RenewAdapter(this, hotelName, hotelCode, roomName, roomType)
                .onPickDate {
                    // Seeds the shared helper with the current range so the dialog opens on it;
                    // the dialog writes the user's pick back into the helper.
                    CalendarHelper.setSelectedDates(startCalendar, endCalendar)
                    val dialog = DateChoiceDialog(this)
                    dialog.setOnDismissListener {
                        // Only the third entry of the helper's result becomes the new end, and
                        // setDates passes the unchanged start with it to the adapter.
                        endCalendar = CalendarHelper.getSelectedDates()[2]
                        adapter.setDates(startCalendar, endCalendar)
                    }
                    dialog.setOnShowListener { }
                    dialog.setStartDate(startCalendar, true)
                    dialog.show()
                }
                .onSelectRoom {
                    // A null pick is ignored, so no price request is made.
                    if (it != null) {
                        loadRoomInfo(it)
                    }
                }
                .onOpenCoupon { tickets, ticketDates, coupons, selTicket, counts, couponsByDate ->
                    val intent = Intent(this, CouponSelActivity::class.java)
                    val bundle = Bundle()
                    bundle.putSerializable("ticket_date", ticketDates)
                    bundle.putSerializable("date_ticket", tickets)
                    bundle.putSerializable("coupon_item", coupons)
                    bundle.putSerializable("sel_ticket", selTicket)
                    bundle.putSerializable("coupons_by_date", couponsByDate)
                    intent.putExtra("coupon_price", counts)
                    intent.putExtras(bundle)
                    startActivityForResult(intent, requestCodeCoupon)
                }
                .onOpenInvoice {
                    val intent = Intent(this, UserInvoiceActivity::class.java)
                    // Opens the invoice screen in selection mode; its answer arrives under
                    // requestCodeInvoice.
                    intent.putExtra("sel_model", true)
                    startActivityForResult(intent, requestCodeInvoice)
                }
                .onUpdatePriceViews {
                    // Runs whenever the adapter's prices change; the promo label is made visible
                    // here only when the discount is positive.
                    renew_order_price_text?.text = "${adapter.totalPrice()}元"
                    if (adapter.discountAmount() > 0) {
                        renew_promo_text?.text = "已减${adapter.discountAmount()}元"
                        renew_promo_text?.let {
                            it.visibility = View.VISIBLE
                            VdsAgent.onSetViewVisibility(it, View.VISIBLE)
                        }
                    }
                    // A zero total means there is nothing to order, so the price-detail click
                    // becomes a no-op and submit is disabled. Example: totalPrice() of 0 hides the
                    // detail tag and promo label even if a discount was shown before.
                    if (adapter.totalPrice() == 0) {
                        renew_price_click_layout.setOnClickListener { }
                        renew_price_detail_tag.visibility = View.GONE
                        VdsAgent.onSetViewVisibility(renew_price_detail_tag, View.GONE)
                        renew_commit_order_btn.isEnabled = false
                        renew_promo_text?.let {
                            it.visibility = View.GONE
                            VdsAgent.onSetViewVisibility(it, View.GONE)
                        }
                    } else {
                        renew_price_detail_tag.visibility = View.VISIBLE
                        VdsAgent.onSetViewVisibility(renew_price_detail_tag, View.VISIBLE)
                        renew_commit_order_btn.isEnabled = true
                        // Same listener as the one installed after the adapter; it is reinstalled
                        // because the zero-total branch replaces it with a no-op.
                        renew_price_click_layout.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                NBSActionInstrumentation.onClickEventEnter(view, this)
                                VdsAgent.onClick(this, view)
                                priceDialog.setRenewRoom(adapter.currentRoom(), adapter.currentRoomType(),
                                        adapter.totalPrice(), adapter.nightCount(), discountName)
                                priceDialog.show()
                                NBSActionInstrumentation.onClickEventExit()
                            }
                        })
                    }
                }
                .onRefreshRoomList {
                    refreshRoomList()
                }

        rv_renew_submit.adapter = adapter
        // Gives the adapter the initial range before any data; for router launches both calendars
        // still hold the current time.
        adapter.setDates(startCalendar, endCalendar)

        priceDialog = PriceDetailDialog(this)
        // Installed before prices exist; the price callback replaces it as totals change.
        renew_price_click_layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                priceDialog.setRenewRoom(adapter.currentRoom(), adapter.currentRoomType(),
                        adapter.totalPrice(), adapter.nightCount(), discountName)
                priceDialog.show()
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        renew_commit_order_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                // Disabled first so repeated taps cannot send a second order; submitOrder and
                // orderCallback turn it back on for every outcome that does not open the pay
                // dialog.
                renew_commit_order_btn.isEnabled = false
                submitOrder("")
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        progressDialog = HomeInnProgressDialog(this)

        // The progress status stays until a room-list or room-price response switches to
        // STATUS_DONE, or the detail request fails with a transport error.
        showStatus(STATUS_PROGRESS)


        loadData()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Restarts the flow from the order detail, which in turn triggers the room-list and invoice
     * requests.
     */
    override fun loadData() {
        super.loadData()
        loadFestivalProgress()
    }

    /**
     * Builds the create-order body from the adapter's parameters with the given coupon code; the
     * only caller passes an empty code.
     */
    private fun submitOrder(couponCode: String) {
        val params = adapter.buildOrderParams(couponCode)

        val jsonObject = JsonObject()
        for ((key, value) in params) {
            jsonObject.addProperty(key, value)
        }
        val gson = Gson()
        // Contact name and phone are read back from the JSON built just above; the request is sent
        // only when both are non-empty, the phone passes isValidPhone and Utils.isInvalidName
        // returns false for the name. Otherwise submit is re-enabled without any message.
        val contactName = NBSGsonInstrumentation.fromJson<String>(gson, jsonObject["contact_name"], String::class.java)
        val contactPhone = NBSGsonInstrumentation.fromJson<String>(gson, jsonObject["contact_phone"], String::class.java)
        Utils.printLog("json-->$jsonObject")
        if (contactName.isNotEmpty() && contactPhone.isNotEmpty() && isValidPhone(contactPhone) && !Utils.isInvalidName(contactName)) {
            progressDialog.show()
            orderApi.bodyCreateOrder(jsonObject).enqueue(orderCallback)
        } else {
            renew_commit_order_btn.isEnabled = true
        }
    }

    /**
     * Requires exactly 11 characters, a leading 1 and digits only: a 10-digit number fails the
     * length check, and an 11-digit one starting with 2 fails the pattern.
     */
    private fun isValidPhone(phone: String): Boolean {
        val pattern = Pattern.compile("1[0-9]*")
        return phone.length == 11 && pattern.matcher(phone).matches()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissed so the price dialog does not outlive the activity window.
        priceDialog.dismiss()
    }

    /**
     * Loads the order detail for orderCode with the stored token, or an empty token when no user
     * is stored.
     */
    private fun loadFestivalProgress() {
        val token = userInfo?.auth_token ?: ""
        orderApi.getOrderDetail(orderCode, token).enqueue(object : Callback<ApiResponse<OrderInfo>> {
            override fun onFailure(call: Call<ApiResponse<OrderInfo>>, t: Throwable) {
                // Only a transport failure sets the network-error status; a failed HTTP status or
                // non-zero result code only shows a toast and leaves the progress status.
                showStatus(STATUS_ERROR_NETWORK)
                toast.show(getString(R.string.label_api_no_response))
            }

            override fun onResponse(call: Call<ApiResponse<OrderInfo>>, response: Response<ApiResponse<OrderInfo>>) {
                if (response.isSuccessful) {
                    val result = response.body()
                    if (result != null && result.result_code == 0) {
                        orderDetail = result.data
                        // The adapter gets the order info before the hotel fields are checked, so
                        // it is set on both launch paths.
                        adapter.setOrderInfo(orderDetail)
                        // Non-router launches already have hotelName from the Intent and skip this
                        // block; otherwise the same end-of-day rule as in onCreate builds the
                        // range from the order's end date.
                        if (hotelName.isNullOrEmpty()) {
                            hotelName = orderDetail?.hotel_name.toString()
                            hotelCode = orderDetail?.hotel_code.toString()
                            roomName = orderDetail?.room_name.toString()
                            roomType = orderDetail?.room_type.toString()
                            endDate = orderDetail?.end_date.toString()
                            startCalendar = Utils.getStringDate(endDate, "yyyy-MM-dd")
                            endCalendar = Utils.getStringDate(endDate, "yyyy-MM-dd")
                            endCalendar.set(Calendar.HOUR_OF_DAY, 23)
                            endCalendar.set(Calendar.MINUTE, 59)
                            endCalendar.set(Calendar.SECOND, 59)
                            endCalendar.add(Calendar.DAY_OF_MONTH, 1)
                            adapter.setHotelInfo(hotelName, hotelCode, roomName, roomType)
                            adapter.setDates(startCalendar, endCalendar)
                        }
                        // Both follow-up requests run only after a successful detail, since
                        // refreshRoomList needs hotelCode, roomType and the calendars filled.
                        refreshRoomList()
                        setupToolbar()
                    } else {
                        toast.show(result?.result)
                    }
                } else {
                    toast.show(getString(R.string.label_api_no_response))
                }
            }
        })
    }

    /**
     * Fetches the user's default invoices and preselects the first; a transport failure clears the
     * selection, while an empty or failed response leaves it unchanged.
     */
    private fun setupToolbar() {
        userApi.getDefaultInvoice(dataManager.getAuthToken()).enqueue(object : Callback<ApiResponse<Array<Invoice>>> {
            override fun onFailure(call: Call<ApiResponse<Array<Invoice>>>, t: Throwable) {
                adapter.setInvoice(null)
            }

            override fun onResponse(call: Call<ApiResponse<Array<Invoice>>>, response: Response<ApiResponse<Array<Invoice>>>) {
                if (response.isSuccessful) {
                    val invoiceData = response.body()
                    if (invoiceData != null && invoiceData.data != null && invoiceData.data!!.isNotEmpty()) {
                        adapter.setInvoice(invoiceData.data!![0])
                    }
                }
            }
        })

    }

    private fun refreshRoomList() {

        // The dialog is shown only once the list is visible; before that the status view covers
        // loading.
        if (rv_renew_submit.visibility == View.VISIBLE) {
            progressDialog.show()
        }

        when (requestMode) {
            0 -> {
                CalendarHelper.getSelectedDates()
                val params = HashMap<String, String>()
                // Missing user values are sent as empty strings rather than left out.
                params["auth_token"] = userInfo?.auth_token ?: ""
                params["hotel_code"] = hotelCode
                params["room_type"] = roomType
                params["start_date"] = Utils.getDateString(startCalendar, "yyyy-MM-dd")
                params["end_date"] = Utils.getDateString(endCalendar, "yyyy-MM-dd")
                params["account_level"] = "${userInfo?.account_level ?: ""}"
                // tags is added only when non-empty.
                userInfo?.let {
                    if (!it.tags.isNullOrEmpty()) {
                        params.put("tags", it.tags)
                    }
                }
                hotelApi.getHotelRoom(params).enqueue(roomListCallback)
            }
        }
    }

    /**
     * roomItem is either a room type, which carries no sale code and clears discountName, or one
     * of its sale items, whose code becomes sale_code and whose name becomes discountName.
     * must_pay is "1" when a stored user exists and payRule.must_pay is true, or when the item's
     * own rules require it; any other object sends "0" with no sale code.
     */
    private fun loadRoomInfo(roomItem: Any) {
        if (rv_renew_submit.visibility == View.VISIBLE) {
            progressDialog.show()
        }
        when (requestMode) {
            0 -> {
                val saleCode: String
                val mustPay: String
                when (roomItem) {
                    is HourRoomType -> {
                        saleCode = ""
                        mustPay = if ((userInfo != null && payRule != null && payRule!!.must_pay) || roomItem.rules?.must_pay == true) {
                            "1"
                        } else {
                            "0"
                        }
                        discountName = ""
                    }
                    is HourRoomType.RoomItem -> {
                        saleCode = roomItem.code ?: ""
                        discountName = roomItem.name ?: ""
                        mustPay = if ((roomItem.rules != null && roomItem.rules!!.must_pay) || (userInfo != null && payRule != null && payRule!!.must_pay) || roomItem.rules?.must_pay == true) {
                            "1"
                        } else {
                            "0"
                        }
                    }
                    else -> {
                        saleCode = ""
                        mustPay = "0"
                    }
                }
                CalendarHelper.getSelectedDates()
                val params = HashMap<String, String>()
                params.put("auth_token", userInfo?.auth_token ?: "")
                params.put("hotel_code", hotelCode)
                params.put("start_date", Utils.getDateString(startCalendar, "yyyy-MM-dd"))
                params.put("end_date", Utils.getDateString(endCalendar, "yyyy-MM-dd"))
                // sale_code is left out entirely for plain room types.
                if (saleCode.isNotEmpty()) {
                    params.put("sale_code", saleCode)
                }
                params.put("room_type", roomType)
                params.put("must_pay", mustPay)
                userInfo?.let {
                    if (!it.tags.isNullOrEmpty()) {
                        params.put("tags", it.tags)
                    }
                }
                // kind carries the same value as room_type.
                params["kind"] = roomType
                progressDialog.show()
                hotelApi.getRoomInfo(params).enqueue(roomInfoCallback)
            }
        }
    }

    /**
     * A successful response hands the rooms and tip text to the adapter; the list is made visible
     * here only when no rooms came back, otherwise showing it is left to roomInfoCallback.
     */
    private val roomListCallback = object : Callback<ApiResponse<ApiResponse.HotelRoom>> {
        override fun onFailure(call: Call<ApiResponse<ApiResponse.HotelRoom>>?, t: Throwable?) {
            rooms = arrayOf()
            progressDialog.dismiss()
        }

        override fun onResponse(call: Call<ApiResponse<ApiResponse.HotelRoom>>?, response: Response<ApiResponse<ApiResponse.HotelRoom>>?) {
            if (response != null && response.isSuccessful) {
                val data = response.body()
                // A non-zero result code keeps the previous rooms and shows no message.
                if (data != null && data.result_code == 0 && data.data != null) {
                    rooms = data.data?.rooms ?: arrayOf()
                    adapter.setRooms(rooms, data.data?.room_tip ?: "")
                    if (rooms.isEmpty()) {
                        showStatus(STATUS_DONE)
                        rv_renew_submit.visibility = View.VISIBLE
                        VdsAgent.onSetViewVisibility(rv_renew_submit, View.VISIBLE)
                    }
                }
            } else {
                rooms = arrayOf()
            }
            progressDialog.dismiss()
        }
    }
    /**
     * Refreshes the stored user after an order is created; a response without a token takes the
     * stored one, and only a user with a token is merged into the stored copy and saved. Failures
     * are ignored.
     */
    private val userInfoCallback = object : Callback<ApiResponse<UserInfo>> {
        override fun onResponse(call: Call<ApiResponse<UserInfo>>?, response: Response<ApiResponse<UserInfo>>?) {
            if (response != null && response.isSuccessful) {
                val userResult = response.body()
                if (userResult != null && userResult.data != null) {
                    var userInfo: UserInfo? = userResult.data

                    val token = dataManager.getAuthToken()
                    if (userInfo != null && token != null && userInfo.auth_token.isEmpty()) {
                        userInfo.auth_token = token
                    }
                    if (userInfo != null && userInfo.auth_token.isNotEmpty()) {
                        userInfo = Utils.mergeUserInfo(dataManager.getUserInfo(), userInfo, 0)
                        dataManager.saveUserInfo(userInfo)
                    }
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<UserInfo>>?, t: Throwable?) {

        }
    }

    /**
     * Handles the create-order reply; only a zero result code with data opens the pay dialog, and
     * every other outcome closes the progress dialog, shows a message and re-enables submit.
     */
    private val orderCallback = object : Callback<ApiResponse<OrderCreateResult>> {
        override fun onFailure(call: Call<ApiResponse<OrderCreateResult>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
            renew_commit_order_btn.isEnabled = true
        }

        override fun onResponse(call: Call<ApiResponse<OrderCreateResult>>?, response: Response<ApiResponse<OrderCreateResult>>?) {
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0 && response.body()?.data != null) {
                    // The chosen invoice is also saved as the user's default; that call's result
                    // is ignored.
                    if (adapter.selectedInvoice() != null) {
                        orderApi.postDefaultInvoice(adapter.selectedInvoice()!!.invoice_id, dataManager.getAuthToken()).enqueue(PostInvoiceCallback())
                    }
                    val result = response.body()?.data
                    // From here orderCode names the new order, not the one being extended.
                    orderCode = result!!.order_code
                    dataManager.onOrderCreated()
                    userApi.getUserInfo(dataManager.getAuthToken()).enqueue(userInfoCallback)
                    // The dialog message includes the night count between the two calendars and
                    // the new departure date; cancelling the dialog closes this screen.
                    val payDialog = OrderPayDialog(this@SelfServiceRenewActivity, orderCode, true, true,
                            true, "续住${Utils.getDayCount(startCalendar, endCalendar)}晚,离店日期${Utils.getDateString(endCalendar, "yyyy年MM月dd日")}" + "需要支付全额房费才能续住成功")
                    payDialog.setOnCancelListener {
                        finish()
                    }
                    payDialog.show()
                    progressDialog.dismiss()
                    // Returns early so the failure handling below is skipped.
                    return
                }
                progressDialog.dismiss()
                toast.show(response.body()?.result)
                renew_commit_order_btn.isEnabled = true
            } else {
                progressDialog.dismiss()
                toast.show(R.string.label_api_no_response)
                renew_commit_order_btn.isEnabled = true
            }

        }
    }

    /**
     * Receives the daily prices for the room picked in loadRoomInfo; only this callback makes a
     * list with rooms visible.
     */
    private val roomInfoCallback = object : Callback<ApiResponse<DailyPrices>> {
        override fun onResponse(call: Call<ApiResponse<DailyPrices>>?, response: Response<ApiResponse<DailyPrices>>?) {
            if (response != null && response.isSuccessful) {
                val data = response.body()
                if (data != null && data.result_code == 0 && data.data != null) {
                    // The list is shown only once daily prices are non-empty. Empty prices and
                    // error codes switch the status, close the progress dialog and show a message.
                    if (data.data!!.info.isNotEmpty()) {
                        if (data.data != null) {
                            adapter.setDailyPrices(data.data!!)
                        }
                        showStatus(STATUS_DONE)
                        rv_renew_submit.visibility = View.VISIBLE
                        VdsAgent.onSetViewVisibility(rv_renew_submit, View.VISIBLE)
                        progressDialog.dismiss()
                    } else {
                        showStatus(STATUS_DONE)
                        progressDialog.dismiss()
                        toast.show(getString(R.string.warning_get_room_failed))
                    }
                } else {
                    showStatus(STATUS_DONE)
                    progressDialog.dismiss()
                    // The server message is preferred; an empty one falls back to the generic
                    // room-failure text.
                    if (!data?.result.isNullOrEmpty()) {
                        toast.show(data?.result)
                    } else {
                        toast.show(getString(R.string.warning_get_room_failed))
                    }
                }
            } else {
                // An HTTP failure leaves the status view unchanged and only shows a toast.
                progressDialog.dismiss()
                toast.show(getString(R.string.label_api_no_response))
            }
        }

        override fun onFailure(call: Call<ApiResponse<DailyPrices>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.show(getString(R.string.label_api_no_response))
        }
    }

    /**
     * Coupon and invoice picks come back here; other request codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == requestCodeCoupon) {
            if (resultCode == RESULT_OK && data != null) {
                val bundle = data.extras
                // These two casts expect the coupon screen to return both maps; sel_ticket alone
                // falls back to an empty map and coupon_price to 0.
                val chooseDateTickets: HashMap<String, Array<String>> = bundle.getSerializable("date_ticket") as HashMap<String, Array<String>>
                val couponMap: HashMap<String, Coupon> = bundle.getSerializable("coupon_item") as HashMap<String, Coupon>
                val selectTicket: HashMap<String, String> = bundle.getSerializable("sel_ticket") as HashMap<String, String>? ?: HashMap()
                val countPrice: Int = data.getIntExtra("coupon_price", 0)

                adapter.applyCoupons(chooseDateTickets, couponMap, selectTicket, countPrice)
            }
        } else if (requestCode == requestCodeInvoice) {
            // Any result other than RESULT_OK with data, including backing out of the picker,
            // clears the selected invoice.
            adapter.setInvoice(
                    if (resultCode != RESULT_OK || data == null) {
                        null
                    } else {
                        data.getSerializableExtra("invoice_data") as Invoice
                    })
        }
    }

    /**
     * This and the following lifecycle overrides only wrap the base behavior with instrumentation
     * calls.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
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

    // The result of saving the default invoice is not used.
    private class PostInvoiceCallback<T> : Callback<T> {
        override fun onResponse(call: Call<T>?, response: Response<T>?) {
        }

        override fun onFailure(call: Call<T>?, t: Throwable?) {
        }
    }
}
