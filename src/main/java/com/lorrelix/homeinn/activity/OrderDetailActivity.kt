/*
 * Shows one order's details in a list, with a bottom price bar and an action button, and opens
 * related screens when rows are clicked. onCreate reads the order code from the launching intent,
 * builds the dialogs and API services, and wires the adapter's click lambdas. loadData then
 * requests the order detail and, separately, the bus service list. orderDetailCallback passes the
 * order to showOrderDetail, which fills the adapter and sets up the price bar and pay button by
 * order_status and flag. A cancel goes through a confirmation dialog and cancelOrderCallback, then
 * a user-info refresh, and finishes with RESULT_OK; onNewIntent reloads the screen for another
 * order code.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import android.util.DisplayMetrics
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.UrlRouter
import com.lorrelix.homeinn.adapter.OrderDetailAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.MapAPIService
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.DescDialog
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.OptionsDialog
import com.lorrelix.homeinn.dialog.OrderPayDialog
import com.lorrelix.homeinn.dialog.PriceDetailDialog
import com.lorrelix.homeinn.dialog.TellDialog
import com.lorrelix.homeinn.dialog.WelcomeDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.BusService
import com.lorrelix.homeinn.model.OrderInfo
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.util.ActivityHelper
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.util.location.LocationInfo
import kotlinx.android.synthetic.main.activity_order_detail.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OrderDetailActivity : BaseActivity() {

    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var orderApi: OrderAPIService
    private lateinit var userApi: UserAPIService
    private lateinit var mapApi: MapAPIService
    private lateinit var toast: HomeInnToastDialog
    private lateinit var taxiAlert: OptionsDialog
    private lateinit var tellAlert: TellDialog
    private lateinit var priceDialog: PriceDetailDialog
    private lateinit var descDialog: DescDialog
    private lateinit var adapter: OrderDetailAdapter
    private lateinit var dataManager: DataManager
    private lateinit var sessionStore: LocationInfo
    /**
     * Comes from the "is_new_order" extra and is passed to adapter.setOrder. When it is true, the
     * pay button goes back instead of opening OrderPayDialog.
     */
    private var isNewOrder = false

    /**
     * Stays empty until onCreate or onNewIntent accepts a non-empty code. loadData and the
     * room-contact payload read it.
     */
    private var orderCode = ""
    /**
     * loadData fills this asynchronously. It starts empty and is reset to empty on every failure
     * path, so the taxi dialog shows whatever the array holds when it is opened.
     */
    private var busServices = arrayOf<BusService>()

    /**
     * Every response first clears the progress state with STATUS_DONE. It then either shows an
     * error status and hides the price bar, or passes the order to showOrderDetail.
     */
    private val orderDetailCallback = object : Callback<ApiResponse<OrderInfo>> {
        override fun onResponse(call: Call<ApiResponse<OrderInfo>>, response: Response<ApiResponse<OrderInfo>>) {
            showStatus(STATUS_DONE)
            if (response == null || !response.isSuccessful) {
                showStatus(STATUS_ERROR_NETWORK)
                findViewById<LinearLayout>(R.id.layout_price).visibility = View.GONE
                return
            }

            // A successful HTTP call still counts as a failure unless result_code is 0. In that
            // case the server's result text is shown with the no-data icon.
            if (response.body() == null || response.body()?.result_code != 0) {
                showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, response.body()?.result, 0)
                findViewById<LinearLayout>(R.id.layout_price).visibility = View.GONE
                return
            }
            showOrderDetail(response.body()?.data)
        }

        override fun onFailure(call: Call<ApiResponse<OrderInfo>>, t: Throwable) {
            showStatus(STATUS_ERROR_NETWORK)
            findViewById<LinearLayout>(R.id.layout_price).visibility = View.GONE
        }
    }

    /**
     * The confirm button shows progressDialog before the call, and each branch below dismisses it.
     */
    private val cancelOrderCallback = object : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            progressDialog.dismiss()
            toast.show(getString(R.string.label_api_no_response))
        }

        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
            if (response == null || !response.isSuccessful) {
                progressDialog.dismiss()
                toast.show(getString(R.string.label_api_no_response))
                return
            }
            // On success the order is marked as changed in dataManager, and user info is refreshed
            // before the screen closes. Both outcomes of that refresh end with the same toast,
            // whose callback sets RESULT_OK and finishes.
            if (response.body()?.result_code == 0) {
                dataManager.markOrderChanged()
                userApi.getUserInfo(dataManager.getToken())
                        .enqueue(object : Callback<ApiResponse<UserInfo>> {
                            override fun onFailure(call: Call<ApiResponse<UserInfo>>, t: Throwable) {
                                progressDialog.dismiss()
                                toast.show(R.string.warning_order_cancel_success, 0, {
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                })
                            }

                            override fun onResponse(call: Call<ApiResponse<UserInfo>>, response: Response<ApiResponse<UserInfo>>) {
                                progressDialog.dismiss()
                                if (response != null && response.isSuccessful) {
                                    // If the returned user has an empty auth_token, the stored
                                    // token is copied in, so the check below passes whenever a
                                    // token is stored. Only a user with a non-empty token is
                                    // merged with the saved user and stored.
                                    val user = if (response.body()?.data != null) response.body()?.data else null
                                    val authToken = dataManager.getToken()
                                    if (user != null && authToken.isNotEmpty() && "" == user.auth_token) {
                                        user.auth_token = authToken
                                    }
                                    if (user != null && user.auth_token.isNotEmpty()) {
                                        val mergedUser = Utils.mergeUser(dataManager.getUser(), user, 0)
                                        dataManager.saveUser(mergedUser)
                                    }
                                }

                                toast.show(R.string.warning_order_cancel_success, 0, {
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                })
                            }

                        })
                return
            }
            // A non-zero result_code keeps the screen open and shows the server's message.
            progressDialog.dismiss()
            toast.show(response.body()?.result)
        }
    }

    /**
     * The services are reused because onCreate already created them. Here the router branch
     * depends only on whether "from_router" is present, not on its value. A missing or empty code
     * backs out.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        isNewOrder = intent.getBooleanExtra("is_new_order", false)
        val oc = if (intent.hasExtra("from_router")) {
            ActivityHelper.onRouterStart(this)
            intent.getStringExtra("ordercode")
        } else {
            intent.getStringExtra("order_code")
        }
        if (oc != null && !oc.isEmpty()) {
            orderCode = oc
            showStatus(STATUS_PROGRESS)
            orderApi.getOrderDetail(orderCode, dataManager.getToken()).enqueue(orderDetailCallback)
        } else {
            onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dataManager = DataManager(this)
        sessionStore = dataManager.getLocationInfo()
        isNewOrder = intent.getBooleanExtra("is_new_order", false)
        // Router launches carry the code as "ordercode" and call ActivityHelper.onRouterStart;
        // other launches use "order_code". For example, with from_router=false the code is read
        // from "order_code".
        val oc = if (intent.hasExtra("from_router") && intent.getBooleanExtra("from_router", false)) {
            ActivityHelper.onRouterStart(this)
            intent.getStringExtra("ordercode")
        } else {
            intent.getStringExtra("order_code")
        }
        // Both extras default to true, so a caller that omits them gets the cancel button and
        // keeps the price bar.
        val isHasCancelBtn = intent.getBooleanExtra("is_has_cancel_btn", true)
        val isHasPayBtn = intent.getBooleanExtra("is_has_pay_btn", true)

        // This return happens before setContentView and before any lateinit dialog or service is
        // assigned. onDestroy guards against this case.
        if (oc == null || oc.isEmpty()) {
            onBackPressed()
            return
        }
        orderCode = oc

        setContentView(R.layout.activity_order_detail)
        descDialog = DescDialog(this)
        tellAlert = TellDialog(this)
        // Clicking an option opens a web view for that bus service. need_token is true only when
        // redirect_type is "oauth2".
        taxiAlert = OptionsDialog(this) { bus ->
            taxiAlert.dismiss()
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("web_title", bus.name)
            intent.putExtra("need_token", "oauth2" == bus.redirect_type)
            intent.putExtra("url_data", bus.android_url)
            startActivity(intent)
        }
        progressDialog = HomeInnProgressDialog(this)
        toast = HomeInnToastDialog(this)
        priceDialog = PriceDetailDialog(this)
        // The order and user services are built with dataManager and true, while the map service
        // uses the factory's defaults.
        orderApi = ApiFactory.create(OrderAPIService::class.java, dataManager, true)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager, true)
        mapApi = ApiFactory.create(MapAPIService::class.java)
        // The screen metrics are read once and handed to the adapter below.
        val metrics = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(metrics)

        // The closed flag falls back to false when the order has no checkout_bill_info.
        val gotoCheckout = { bill: OrderInfo ->
            val intent = Intent(this, OrderCheckoutActivity::class.java)
            intent.putExtra("order_code", bill.order_code)
            intent.putExtra("hotel_code", bill.hotel_code)
            intent.putExtra("closed", bill.checkout_bill_info?.closed ?: false)
            startActivity(intent)
        }

        val callHotel = { order: OrderInfo ->
            Analytics.trackEvent("user_hotelorder_detail_call")
            tellAlert.setHotelTell(order.tel, order.chat_url)
            tellAlert.show()
        }

        // A selType of -1 opens RoomContactActivity with JSON payloads. Any other value opens
        // RoomListSelActivity and passes selType as "sel_type".
        val onSelfService = { order: OrderInfo, selType: Int ->
            val extras = HashMap<String, Any?>()
            extras["extra_type"] = order.service_status
            Analytics.trackEvent("user_hotelorder_detail_selfservice")
            val intent = Intent()
            if (selType == -1) {
                intent.component = ComponentName(this, RoomContactActivity::class.java)
                // Example: room_codes ["a","b"] gives
                // {"order_code":…,"type":"1","checkin":"1","room_infos":[{"code":"a"},{"code":"b"}]}.
                // Null or empty room_codes leaves room_infos as an empty array.
                val roomData = JsonObject()
                roomData.addProperty("order_code", orderCode)
                val roomArray = JsonArray()
                if (order.room_codes != null && order.room_codes!!.isNotEmpty()) {
                    for (code in order.room_codes!!) {
                        val room = JsonObject()
                        room.addProperty("code", code)
                        roomArray.add(room)
                    }
                }
                roomData.addProperty("type", "1")
                roomData.addProperty("checkin", "1")
                roomData.add("room_infos", roomArray)
                intent.putExtra("room_data", roomData.toString())

                // Existing checkin_contacts are serialized as they are. Otherwise a single entry
                // is built from contact_name and contact_phone with an empty room_code, so
                // contact_data is always sent.
                if (order.checkin_contacts != null && order.checkin_contacts!!.isNotEmpty()) {
                    intent.putExtra("contact_data", Gson().toJson(order.checkin_contacts))
                } else {
                    val contactInfo = JsonArray()
                    val room = JsonObject()
                    val infoArray = JsonArray()
                    val info = JsonObject()
                    info.addProperty("name", order.contact_name)
                    info.addProperty("mobile", order.contact_phone)
                    infoArray.add(info)
                    room.add("room_info", infoArray)
                    room.addProperty("room_code", "")
                    contactInfo.add(room)
                    intent.putExtra("contact_data", Gson().toJson(contactInfo))
                }

                intent.putExtra("order_code", order.order_code)
                intent.putExtra("order_status", order.order_status)
                intent.putExtra("must_pay", order.must_pay)
                intent.putExtra("has_machine", order.can_zizhu)
            } else {
                intent.component = ComponentName(this, RoomListSelActivity::class.java)
                intent.putExtra("sel_type", selType)
                intent.putExtra("order_code", order.order_code)
                intent.putExtra("order_status", order.order_status)
                intent.putExtra("must_pay", order.must_pay)
                intent.putExtra("sel_amount", order.amount)
                intent.putExtra("has_machine", order.can_zizhu)
            }
            startActivity(intent)
        }

        // Opens the room control service URL in a web view, always requesting a token.
        val onRoomControl = { order: OrderInfo ->
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("url_data", order.room_control_service!!.android_url)
            intent.putExtra("need_token", true)
            intent.putExtra("web_title", getString(R.string.label_order_control))
            startActivity(intent)
        }

        val onMap = { order: OrderInfo ->
            val intent = Intent(this, MapActivity::class.java)
            intent.putExtra("lat", order.lat)
            intent.putExtra("lng", order.lng)
            intent.putExtra("hotel_code", order.hotel_code)
            intent.putExtra("hotel_name", order.hotel_name)
            intent.putExtra("hotel_address", order.address)
            startActivity(intent)
        }

        // Shows the busServices array as it is at click time, which may still be empty if
        // loadData's request has not returned.
        val onCar = {order: OrderInfo ->
            Analytics.trackEvent("user_hotelorder_detail_car")
            taxiAlert.setOptionTitle("出行服务")
            taxiAlert.setOptions(busServices)
            taxiAlert.show()
        }

        // The first dialog button only closes the dialog. The second shows progress and posts the
        // cancel with the literal "android" as the last argument.
        val onCancel = {order: OrderInfo ->
            Analytics.trackEvent("user_hotelorder_detail_cannel")
            HomeInnAlertDialog(this)
                    .setContent(R.string.label_cancel_order_tip)
                    .setFirstButton(R.string.label_x, View.OnClickListener {
                    })
                    .setSecondButton(R.string.label_o, View.OnClickListener {
                        progressDialog.show()
                        orderApi.postCancelOrder(order.order_code, order.hotel_code, dataManager.getToken(), "android")
                                .enqueue(cancelOrderCallback)
                    })
                    .show()
        }

        // Example: flag 2 sends sale_type 1, flag 6 sends sale_type 3, and any other flag sends no
        // sale_type extra.
        val onDetail = {order: OrderInfo ->
            when (order.flag) {
                2 -> {
                    val intent = Intent(this, HotelRoomActivity::class.java)
                    intent.putExtra("hotel_code", order.hotel_code)
                    intent.putExtra("hotel_name", order.hotel_name)
                    intent.putExtra("sale_type", 1)
                    startActivity(intent)
                }
                6 -> {
                    val intent = Intent(this, HotelRoomActivity::class.java)
                    intent.putExtra("hotel_code", order.hotel_code)
                    intent.putExtra("hotel_name", order.hotel_name)
                    intent.putExtra("sale_type", 3)
                    startActivity(intent)
                }
                else -> {
                    val intent = Intent(this, HotelRoomActivity::class.java)
                    intent.putExtra("hotel_code", order.hotel_code)
                    intent.putExtra("hotel_name", order.hotel_name)
                    startActivity(intent)
                }
            }
        }

        // Each click setter returns the adapter, so the whole chain yields the adapter that is
        // stored.
        adapter = OrderDetailAdapter(this, metrics, isHasCancelBtn)
                .onHotelClick(onDetail)
                .onCancelClick(onCancel)
                .onTaxiClick(onCar)
                .onMapClick(onMap)
                .onRoomControlClick(onRoomControl)
                .onSelfServiceClick(onSelfService)
                .onCallClick(callHotel)
                .onCheckoutClick(gotoCheckout)

        // Pull-to-refresh and load-more are disabled because the detail comes from a single fetch.
        detail_rv.layoutManager = LinearLayoutManager(this)
        detail_rv.setPullLoadMoreEnable(false)
        detail_rv.setPullRefreshEnable(false)
        detail_rv.setHeaderBackgroundColor(ResourcesCompat.getColor(resources, R.color.gray_bg_color, theme))
        detail_rv.adapter = adapter
        if (!isHasPayBtn) {
            findViewById<LinearLayout>(R.id.layout_price).visibility = View.GONE
        }
        loadData()
    }

    /**
     * Hides the price bar until a detail response arrives. The bus service request runs
     * independently, and its result never changes the status view.
     */
    override fun loadData() {
        showStatus(STATUS_PROGRESS)
        findViewById<LinearLayout>(R.id.layout_price).visibility = View.GONE
        orderApi.getOrderDetail(orderCode, dataManager.getToken()).enqueue(orderDetailCallback)
        mapApi.busServices().enqueue(object : Callback<ApiResponse<Array<BusService>>> {
            override fun onFailure(call: Call<ApiResponse<Array<BusService>>>, t: Throwable) {
                busServices = emptyArray()
            }

            override fun onResponse(call: Call<ApiResponse<Array<BusService>>>, response: Response<ApiResponse<Array<BusService>>>) {
                if (response.isSuccessful) {
                    // A non-zero result_code yields an empty array rather than the response data.
                    busServices = if (response.body()!!.result_code == 0) {
                        response.body()!!.data!!
                    } else {
                        emptyArray()
                    }
                } else {
                    busServices = emptyArray()
                }
            }

        })
    }

    /**
     * Null data returns early and leaves the price bar hidden.
     */
    private fun showOrderDetail(b: OrderInfo?) {
        if (b == null) return
        findViewById<LinearLayout>(R.id.layout_price).visibility = View.VISIBLE
        adapter.setOrder(b, isNewOrder)
        // Flag 4 hides the price detail tag and attaches no click handler. Any other flag makes
        // the price layout open PriceDetailDialog for this order.
        if (b.flag ==4) {
            findViewById<TextView>(R.id.price_detail_tag).visibility = View.GONE
        }else {
            findViewById<LinearLayout>(R.id.price_click_layout)?.setOnClickListener {
                Analytics.trackEvent("book_hotel_submit_detail")
                priceDialog.setOrder(b)
                priceDialog.show()
            }
        }
        // Status "P" with either of the two listed pay_method values gets the credit label. Every
        // other case takes its label from getStatusLabelRes.
        if (b.order_status == "P" && b.pay_method != null && (b.pay_method == "App阿里旅行信用住" || b.pay_method == "官网阿里旅行信用住")) {
            findViewById<Button>(R.id.commit_order_btn).text = getString(R.string.label_ali_credit)
        }else {
            findViewById<Button>(R.id.commit_order_btn).text = getString(getStatusLabelRes(b.order_status))

        }
        // For R, W and B the label is overridden with the pay-now text and the button is enabled.
        // Every other status disables the button and keeps the label chosen above, for example "I"
        // shows the check-in label, disabled.
        if (b.order_status == "R" || b.order_status == "W" || b.order_status == "B") {
            findViewById<Button>(R.id.commit_order_btn).text = getString(R.string.label_pay_now)
            findViewById<Button>(R.id.commit_order_btn).visibility = View.VISIBLE
            findViewById<Button>(R.id.commit_order_btn).isEnabled = true
            findViewById<Button>(R.id.commit_order_btn).setOnClickListener {
                Analytics.trackEvent("user_hotelorder_detail_pay")
                Analytics.trackEvent("book_hotel_submit_button")
                if (isNewOrder) onBackPressed()
                else OrderPayDialog(this, b.order_code).show()
            }
        }else {
            findViewById<Button>(R.id.commit_order_btn).isEnabled = false
        }
        // Flag 4 shows the order's score. Otherwise the four pay_info parts are summed; for
        // example, 100 + 0 + 20 + 30 shows 150.
        if(b.flag == 4){
            findViewById<TextView>(R.id.order_price_text)?.text = "${b.score}积分"
        }else {
            findViewById<TextView>(R.id.order_price_text)?.text = "${b.pay_info.pending_pay + b.pay_info.score + b.pay_info.wallet + b.pay_info.third_pay}元"
        }

        // As written, this fires for status R or W when a promotion exists with a non-empty desc
        // and a value above zero. The promotion's name is then toasted.
        if ((b.order_status == "R" || b.order_status == "W" && b.order_status != "B")
                && b.pay_promotion != null
                && b.pay_promotion?.desc != null
                && b.pay_promotion?.desc != ""
                && b.pay_promotion!!.value > 0) {
            toast.show(b.pay_promotion!!.name)
        }
        // 显示弹窗
        val showPopup = intent.getBooleanExtra("show_page_popup_on", false)
        // Reads the intent the activity was created with, because onNewIntent does not call
        // setIntent.
        if (showPopup) {
            WelcomeDialog(this)
                    .setBanners(b.popup_banners, "订单详情")
                    .show()
        }
    }

    /**
     * Maps a status code to its label resource. A null or unrecognized code falls to the canceled
     * label.
     */
    private fun getStatusLabelRes(s: String?): Int {
        return when (s) {
            "Q" -> R.string.label_cancel_wait
            "F" -> R.string.label_cancel_failed
            "A" -> R.string.label_must_review
            "P" -> R.string.label_pay
            "R", "W", "B" -> R.string.label_pay_now
            "I" -> R.string.label_check_in
            "O" -> R.string.label_check_out
            "D" -> R.string.label_guarantee
            else -> R.string.label_canceled
        }
    }

    /**
     * toast is assigned after progressDialog, taxiAlert and tellAlert. So if toast is initialized,
     * all four exist; if onCreate returned early, none of them do.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!::toast.isInitialized) return
        toast.dismiss()
        progressDialog.dismiss()
        taxiAlert.dismiss()
        tellAlert.dismiss()
    }

    /**
     * Passes every result on to UrlRouter so it can handle results for flows it started.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UrlRouter.handleActivityResult(this, requestCode, resultCode, data)
    }
}
