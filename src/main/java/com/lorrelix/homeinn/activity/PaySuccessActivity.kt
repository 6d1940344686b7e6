/*
 * Shows the result screen after an order is paid, guaranteed or settled with points, then fetches
 * that order's details and builds the page from them. onCreate reads the order code and pay type
 * from the launching intent and starts loadData. orderCallback receives the reply; only a reply
 * with result_code 0 stores the order and calls loadFestivalProgress, which fills the text,
 * buttons, banners, dialogs and recommendation tiles. reportPayment runs once per successful load
 * to send an analytics event. The order and payType fields are shared between the callback, the
 * builder and the click listeners, which read whatever order holds when they run.
 */
package com.lorrelix.homeinn.activity

import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.OrderInfo
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.util.ActivityHelper
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.dialog.WelcomeDialog
import com.lorrelix.homeinn.drawable.PlaceholderDrawable
import com.lorrelix.homeinn.view.RoundImageView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaySuccessActivity : BaseActivity() {

    /**
     * Values expected in the "pay_type" intent extra; any other value is treated like TYPE_NORMAL
     * by the title and description branches.
     */
    companion object {
        const val TYPE_NORMAL = 0
        const val TYPE_SCORE = 2
        const val TYPE_GUARANTEE = 9
    }

    private var order: OrderInfo? = null//用户订单
    /**
     * Starts as the launch extra and may be replaced in loadFestivalProgress, so code running
     * before and after the order arrives can see different values.
     */
    private var payType: Int = 0
    private lateinit var orderApi: OrderAPIService
    private lateinit var welcomeDialog: WelcomeDialog
    private lateinit var actDialog: HomeInnAlertDialog
    private lateinit var dataManager: DataManager
    /**
     * Set only when the intent supplied a non-empty code; loadData and the room-contact JSON read
     * it.
     */
    private var orderCode = ""

    /**
     * Kept in a field so every loadData call enqueues the same handler.
     */
    private val orderCallback: Callback<ApiResponse<OrderInfo>> = object : Callback<ApiResponse<OrderInfo>> {
        override fun onResponse(call: Call<ApiResponse<OrderInfo>>, response: Response<ApiResponse<OrderInfo>>?) {
            // A null response or a non-2xx status skips the body entirely and ends in the
            // server-error state.
            if (response != null && response.isSuccessful) {
                showStatus(STATUS_DONE)
                // A missing body gives a null result_code, which is not 0, so it also falls to the
                // error branch rather than throwing.
                if (response.body()?.result_code == 0) {
                    order = response.body()?.data
                    loadFestivalProgress()
                    findViewById<LinearLayout>(R.id.main_content)?.visibility = View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.main_content)?.visibility = View.GONE
                    showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, getString(R.string.warning_order_request_faild), 0)
                }
            } else {
                findViewById<LinearLayout>(R.id.main_content)?.visibility = View.GONE
                showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, getString(R.string.warning_order_request_faild), 0)
            }
        }

        // Transport failures, such as no connection or a timeout, get the network-error state
        // instead of the server-error one.
        override fun onFailure(call: Call<ApiResponse<OrderInfo>>, t: Throwable?) {
            findViewById<LinearLayout>(R.id.main_content)?.visibility = View.GONE
            showStatus(STATUS_ERROR_NETWORK)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_suc)
        dataManager = DataManager(this)
        orderApi = ApiFactory.create(OrderAPIService::class.java, dataManager, true)
        this.welcomeDialog = WelcomeDialog(this)
        this.actDialog = HomeInnAlertDialog(this)
        // The two banner frames get a height tied to screen width, e.g. 1080 px wide / 4.2 =
        // 257.14, truncated to 257 px, so they keep the same aspect on every screen.
        val metrics = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(metrics)
        val param = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (metrics.widthPixels / 4.2).toInt())
        findViewById<FrameLayout>(R.id.order_event_layout).layoutParams = param
        findViewById<FrameLayout>(R.id.event_layout).layoutParams = param
        // Defaults to TYPE_NORMAL when the extra is absent.
        payType = intent.getIntExtra("pay_type", TYPE_NORMAL)
        // A router launch carries the code under "ordercode", while a normal launch uses
        // "order_code"; the router value is read before handleRouterLaunch is called.
        val code = if (intent.hasExtra("from_router") && intent.getBooleanExtra("from_router", false)) {
            val routerCode = this.intent.getStringExtra("ordercode")
            ActivityHelper.handleRouterLaunch(this)
            routerCode
        } else {
            this.intent.getStringExtra("order_code")
        }
        // With no usable code no request is made and the no-data state is shown, so order stays
        // null and loadFestivalProgress never runs.
        if (code == null || code.isEmpty()) {
            findViewById<LinearLayout>(R.id.main_content)?.visibility = View.GONE
            showStatus(STATUS_ERROR_NODATA, R.drawable.no_data_icon, getString(R.string.warning_order_request_faild), 8)
        } else {
            orderCode = code
            loadData()
        }

        // Sets a title from the launch extra straight away; loadFestivalProgress may set it again
        // once the order's flag is known.
        when (payType) {
            TYPE_SCORE -> changeTitle(R.string.label_score_success)
            TYPE_GUARANTEE -> changeTitle(R.string.label_guarantee_success)
            else -> changeTitle(R.string.label_pay_success)
        }
    }

    /**
     * Hides the content and shows progress before the call so the old page is not visible while
     * waiting; orderCallback makes it visible again only on success.
     */
    override fun loadData() {
        findViewById<LinearLayout>(R.id.main_content)?.visibility = View.GONE
        showStatus(STATUS_PROGRESS)
        orderApi.getOrderDetail(orderCode, dataManager.getToken()).enqueue(orderCallback)
    }

    /**
     * Guarantee results get no menu, so the done item exists only for the other pay types.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (payType != TYPE_GUARANTEE) {
            menuInflater.inflate(R.menu.menu_pay_success, menu)
        }
        return true
    }


    /**
     * The done item behaves exactly like the back key, returning to the home tab.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.done) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs only after a result_code 0 reply, and fills every part of the page from order in a
     * fixed order: analytics, title and description, buttons, banners, dialogs, recommendation
     * tiles, then the sub-description.
     */
    private fun loadFestivalProgress() {
        order?.let { reportPayment(it) }
        // A guarantee keeps the pay type read from the intent. Otherwise payType becomes TYPE_SCORE
        // (order flag 4) or TYPE_NORMAL, and the branches below depend on that value rather than
        // on the launch extra.
        if (payType != TYPE_GUARANTEE) payType = if (order != null && order!!.flag == 4) TYPE_SCORE else TYPE_NORMAL
        // Points orders show the points spent; guarantee shows a fixed text; everything else shows
        // the sum of the payment parts.
        when (payType) {
            TYPE_SCORE -> {
                changeTitle(R.string.label_score_success)
                findViewById<TextView>(R.id.pay_des)?.text = getString(R.string.score_pay_success_formatter, order!!.score.toString())
            }
            TYPE_GUARANTEE -> {
                findViewById<TextView>(R.id.pay_des)?.text = getString(R.string.label_guarantee_successful_des)
            }
            else -> {
                changeTitle(R.string.label_pay_success)
                // For example pending_pay 50, score 20, wallet 0 and third_pay 30 give a shown
                // amount of 100.
                val payInfo = order!!.pay_info
                val payAmount = payInfo.pending_pay + payInfo.score + payInfo.wallet + payInfo.third_pay
                findViewById<TextView>(R.id.pay_des)?.text = getString(R.string.union_pay_success_formatter, payAmount.toString())
            }
        }

        // For a guarantee the self-select button stays disabled; later code can only enable it
        // outside the guarantee case.
        if (payType == TYPE_GUARANTEE) {
            findViewById<Button>(R.id.back_btn)?.visibility = View.VISIBLE
            findViewById<Button>(R.id.self_sel_btn)?.isEnabled = false
        } else {
            findViewById<Button>(R.id.back_btn)?.visibility = View.VISIBLE
            findViewById<Button>(R.id.self_sel_btn)?.visibility = View.VISIBLE
        }
        findViewById<Button>(R.id.back_btn)?.setOnClickListener { _ ->
            if (order != null) {
                val intent = Intent(this@PaySuccessActivity, OrderDetailActivity::class.java)
                intent.putExtra("is_new_order", true)
                intent.putExtra("order_code", order!!.order_code)
                startActivity(intent)
            } else {
                val intent = Intent(this@PaySuccessActivity, UserOrderActivity::class.java)
                intent.putExtra("special_back", true)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
        }
        findViewById<Button>(R.id.back_btn)?.text = getString(R.string.label_to_order_detail)
        // When clicked, opens this order's detail as a new order, or with no order falls back to
        // the order list with CLEAR_TOP so an existing list instance is reused.
        findViewById<Button>(R.id.back_btn)?.setOnClickListener {
            Analytics.onEvent("pay_complete_conpletebutton")
            if (order != null) {
                val intent = Intent(this@PaySuccessActivity, OrderDetailActivity::class.java)
                intent.putExtra("is_new_order", true)
                intent.putExtra("order_code", order!!.order_code)
                startActivity(intent)
            } else {
                val intent = Intent(this@PaySuccessActivity, UserOrderActivity::class.java)
                intent.putExtra("special_back", true)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
        }
        // Picks the next screen from the order's rooms: no room codes opens the room list with
        // sel_type 0; room codes plus at least one contact already holding a room code opens it
        // with sel_type 1; room codes with no assigned contacts opens the contact screen instead.
        findViewById<Button>(R.id.self_sel_btn)?.setOnClickListener {
            Analytics.onEvent("pay_complete_select")
            val roomContacts = HashMap<String, OrderInfo.CheckinContact>()
            // Counts contacts whose room_code is neither null nor empty; this count alone decides
            // between the two branches when room codes exist.
            var existRoomCodeCount = 0
            if (order?.checkin_contacts != null && order!!.checkin_contacts!!.isNotEmpty()) {
                for (contact in order!!.checkin_contacts!!) {
                    roomContacts[contact.room_code ?: ""] = contact
                    if (!contact.room_code.isNullOrEmpty()) {
                        existRoomCodeCount++
                    }
                }
            }
            val orderIntent = Intent()
            // A null or empty room_codes array both take the sel_type 0 path.
            if (order?.room_codes == null || order!!.room_codes!!.isEmpty()) {
                orderIntent.component = ComponentName(this@PaySuccessActivity, RoomListSelActivity::class.java)
                orderIntent.putExtra("order_code", if (order != null) order!!.order_code else "")
                orderIntent.putExtra("sel_amount", if (order != null) order!!.amount else 0)
                orderIntent.putExtra("sel_type", 0)
                orderIntent.putExtra("order_status", order?.order_status ?: "")
                orderIntent.putExtra("must_pay", order?.must_pay ?: false)
                orderIntent.putExtra("has_machine", order?.can_zizhu ?: false)
            } else {
                // Even one contact with a room code is enough to choose the room list here.
                if (existRoomCodeCount > 0) {
                    orderIntent.component = ComponentName(this@PaySuccessActivity, RoomListSelActivity::class.java)
                    orderIntent.putExtra("order_code", if (order != null) order!!.order_code else "")
                    orderIntent.putExtra("sel_amount", if (order != null) order!!.amount else 0)
                    orderIntent.putExtra("sel_type", 1)
                    orderIntent.putExtra("order_status", order?.order_status ?: "")
                    orderIntent.putExtra("must_pay", order?.must_pay ?: false)
                    orderIntent.putExtra("has_machine", order?.can_zizhu ?: false)
                } else {
                    // The contact screen receives rooms and contacts as JSON strings rather than
                    // objects.
                    orderIntent.component = ComponentName(this@PaySuccessActivity, RoomContactActivity::class.java)
                    val roomDataJson = JsonObject()
                    // Uses the code from the launch intent, while the plain "order_code" extra
                    // below comes from the loaded order. With room_codes ["101"] the string is
                    // {"order_code":…,"type":"1","checkin":"1","room_infos":[{"code":"101"}]}.
                    roomDataJson.addProperty("order_code", orderCode)
                    val roomCodesArray = JsonArray()
                    if (!order?.room_codes.isNullOrEmpty()) {
                        for (room in order?.room_codes!!) {
                            val roomJson = JsonObject()
                            roomJson.addProperty("code", room)
                            roomCodesArray.add(roomJson)
                        }
                    }
                    roomDataJson.addProperty("type", "1")
                    roomDataJson.addProperty("checkin", "1")
                    roomDataJson.add("room_infos", roomCodesArray)
                    orderIntent.putExtra("room_data", roomDataJson.toString())
                    // Gson serialises the contact list as a JSON array, or as "null" when the list
                    // is null.
                    orderIntent.putExtra("contact_data", Gson().toJson(order?.checkin_contacts))
                    orderIntent.putExtra("order_code", order?.order_code ?: "")
                    orderIntent.putExtra("order_status", order?.order_status ?: "")
                    orderIntent.putExtra("must_pay", order?.must_pay ?: false)
                    orderIntent.putExtra("has_machine", order?.can_zizhu ?: false)
                }
            }

            startActivity(orderIntent)
        }

        // The middle-area image and its click handler are set up only when the order carries that
        // object.
        val ads = order?.pay_success_middle_area
        ads?.let {
            if (!isFinishing) {
                Glide.with(this)
                        .load(order?.pay_success_middle_area?.image ?: "")
                        .placeholder(PlaceholderDrawable(
                                ResourcesCompat.getDrawable(resources, R.drawable.ic_success_100dp, theme),
                                Color.parseColor("#00f0f0f0"),
                                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics),
                                scale = 0.6f
                        ))
                        .error(PlaceholderDrawable(
                                ResourcesCompat.getDrawable(resources, R.drawable.ic_success_100dp, theme),
                                Color.parseColor("#00f0f0f0"),
                                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics),
                                scale = 0.6f
                        ))
                        .into(findViewById<ImageView>(R.id.result_icon))
            }
            // Clicks do nothing unless android_url is non-empty; the title falls back to a fixed
            // label when name is null.
            findViewById<ImageView>(R.id.result_icon).setOnClickListener { _ ->
                val url = order?.pay_success_middle_area?.android_url
                if (!url.isNullOrEmpty()) {
                    val webIntent = Intent(this@PaySuccessActivity, WebViewActivity::class.java)
                    webIntent.putExtra("web_title", order?.pay_success_middle_area?.name ?: "活动")
                    webIntent.putExtra("url_data", url)
                    // Token passing is requested only when redirect_type is exactly "oauth2"; the
                    // same rule is used by every web link on this page.
                    webIntent.putExtra("need_token", order?.pay_success_middle_area?.redirect_type == "oauth2")
                    startActivity(webIntent)
                }
            }
        }

        // The frame is shown only when the activity has a non-empty image URL; otherwise it stays
        // hidden and no listeners are set.
        if (!order?.payed_rec_act?.image.isNullOrEmpty()) {
            findViewById<FrameLayout>(R.id.order_event_layout)?.visibility = View.VISIBLE
            if (!isFinishing && findViewById<RoundImageView>(R.id.order_event_image) != null) {
                Glide.with(this)
                        .load(order!!.payed_rec_act!!.image)
                        .placeholder(PlaceholderDrawable(
                                ResourcesCompat.getDrawable(resources, R.drawable.default_app_icon, theme),
                                Color.parseColor("#f0f0f0"),
                                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics),
                                scale = 0.7f
                        ))
                        .error(PlaceholderDrawable(
                                ResourcesCompat.getDrawable(resources, R.drawable.default_app_icon, theme),
                                Color.parseColor("#f0f0f0"),
                                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics),
                                scale = 0.7f
                        ))
                        .into(findViewById<RoundImageView>(R.id.order_event_image))
            }

            findViewById<FrameLayout>(R.id.order_event_layout)?.setOnClickListener {
                val redirectUrl = order!!.payed_rec_act!!.android_url
                if (!redirectUrl.isNullOrEmpty()) {
                    val intent = Intent(this@PaySuccessActivity, WebViewActivity::class.java)
                    intent.putExtra("web_title", order?.payed_rec_act?.name ?: "")
                    intent.putExtra("url_data", order?.payed_rec_act?.android_url ?: "")
                    intent.putExtra("need_token", !order?.payed_rec_act?.redirect_type.isNullOrEmpty() && order?.payed_rec_act?.redirect_type == "oauth2")
                    startActivity(intent)
                }
            }
            // Closing only hides the frame for this screen; nothing is stored, so a reload shows
            // it again.
            findViewById<ImageView>(R.id.order_event_close_btn)?.setOnClickListener {
                findViewById<FrameLayout>(R.id.order_event_layout)?.visibility = View.GONE
            }
        } else {
            findViewById<FrameLayout>(R.id.order_event_layout)?.visibility = View.GONE
        }

        if (!order?.payed_bottom_banner?.image.isNullOrEmpty()) {
            findViewById<FrameLayout>(R.id.event_layout)?.visibility = View.VISIBLE
            if (!isFinishing && findViewById<RoundImageView>(R.id.event_image) != null) {
                Glide.with(this)
                        .load(order!!.payed_bottom_banner!!.image)
                        .into(findViewById<RoundImageView>(R.id.event_image))
            }

            findViewById<FrameLayout>(R.id.event_layout)?.setOnClickListener {
                val redirectUrl = order!!.payed_bottom_banner!!.android_url
                if (!redirectUrl.isNullOrEmpty()) {
                    val intent = Intent(this@PaySuccessActivity, WebViewActivity::class.java)
                    intent.putExtra("web_title", order!!.payed_bottom_banner!!.name)
                    intent.putExtra("url_data", order!!.payed_bottom_banner!!.android_url)
                    intent.putExtra("need_token", !order?.payed_bottom_banner?.redirect_type.isNullOrEmpty() && order?.payed_bottom_banner?.redirect_type == "oauth2")
                    startActivity(intent)
                }
            }
            findViewById<ImageView>(R.id.event_close_btn)?.setOnClickListener {
                findViewById<FrameLayout>(R.id.event_layout)?.visibility = View.GONE
            }
        } else {
            findViewById<FrameLayout>(R.id.event_layout)?.visibility = View.GONE
        }

        // The dialog needs both a non-empty title and a non-empty description; a missing popup or
        // an empty field skips it.
        val payPopup = order?.payed_act_popup
        if (order != null && payPopup != null && payPopup.title != null && payPopup.title.isNotEmpty() && payPopup.desc.isNotEmpty()) {
            actDialog.setTitles(payPopup.title)
            actDialog.setContent(payPopup.desc)
            actDialog.setFirstButton(payPopup.confirm_btn_text) { _ ->
                if (payPopup.android_url.isNotEmpty()) {
                    val intent = Intent(this@PaySuccessActivity, WebViewActivity::class.java)
                    intent.putExtra("url_data", payPopup.android_url)
                    startActivity(intent)
                }
            }
            actDialog.setSecondButton(payPopup.cancel_btn_text) {
                actDialog.dismiss()
            }
            if (!isFinishing) {
                actDialog.show()
            }
        }
        // When the action dialog is already showing, the banner dialog is skipped, so the action
        // dialog takes precedence over the banners.
        if (order != null && order!!.popup_banners != null && order!!.popup_banners!!.isNotEmpty()) {
            if (!actDialog.isShowing) {
                welcomeDialog.setBanners(order!!.popup_banners!!, "支付成功").show()
            }
        }
        // Guarantee results never show recommendation tiles, whatever the order contains.
        if (order != null && order!!.recommend.isNotEmpty() && payType != TYPE_GUARANTEE) {
            findViewById<LinearLayout>(R.id.pay_event_layout).visibility = View.VISIBLE
            val latout = findViewById<LinearLayout>(R.id.pay_event_layout)
            // Child views are filled from recommend by position. With 4 children and 2 entries,
            // children 0 and 1 are filled and 2 and 3 are hidden; entries beyond the child count
            // are never shown.
            for (i in 0 until latout.childCount) {
                val child = findViewById<LinearLayout>(R.id.pay_event_layout).getChildAt(i)
                if (i < order!!.recommend.size) {
                    child.visibility = View.VISIBLE
                    val b: OrderInfo.BannerEntry = order!!.recommend[i]
                    if (!isFinishing) {
                        Glide.with(this)
                                .load(b.icon)
                                .into(child.findViewById<ImageView>(R.id.event_icon))
                    }
                    child.findViewById<TextView>(R.id.event_text).text = b.name
                    if (!b.android_url.isNullOrEmpty()) {
                        child.setOnClickListener { _ ->
                            val data = HashMap<String, String>()
                            data.put("name", b.name)
                            Analytics.onEvent("pay_complete_ad", mapOf("activity_name" to b.name))
                            val webIntent = Intent(this@PaySuccessActivity, WebViewActivity::class.java)
                            webIntent.putExtra("web_title", b.name)
                            webIntent.putExtra("url_data", b.android_url)
                            webIntent.putExtra("need_token", b.redirect_type == "oauth2")
                            startActivity(webIntent)
                        }
                    }
                } else {
                    // INVISIBLE rather than GONE keeps the empty slots taking space, so filled
                    // tiles keep their positions in the row.
                    child.visibility = View.INVISIBLE
                }
            }
        } else {
            findViewById<LinearLayout>(R.id.pay_event_layout).visibility = View.INVISIBLE
        }
        // Guarantee hides the sub-description; status "S" with no room codes enables self-select;
        // otherwise the tip is shown and self-select is disabled.
        if (payType == TYPE_GUARANTEE) {
            findViewById<TextView>(R.id.pay_des_des).visibility = View.INVISIBLE
        } else if (order?.service_status == "S" && !(order?.room_codes != null && order!!.room_codes!!.isNotEmpty())) {
            findViewById<Button>(R.id.self_sel_btn).isEnabled = true
            findViewById<TextView>(R.id.pay_des_des).visibility = View.INVISIBLE
        } else {
            if (order!!.room_codes != null && order!!.room_codes!!.isNotEmpty()) {
                // contentToString wraps the list in brackets, e.g. ["101","102"] becomes "[101,
                // 102]" and the substring trims it to "101, 102".
                val str = order!!.room_codes!!.contentToString()
                findViewById<TextView>(R.id.pay_des_des).text = getString(R.string.label_pay_success_selected_tip, str.substring(1, str.length - 1))
            } else {
                findViewById<TextView>(R.id.pay_des_des).text = getString(R.string.label_pay_success_select_tip)
            }
            findViewById<Button>(R.id.self_sel_btn).isEnabled = false
            findViewById<TextView>(R.id.pay_des_des).visibility = View.VISIBLE
        }
    }

    /**
     * Opens the home tab of MainActivity with CLEAR_TOP, which drops any activities stacked above
     * an existing MainActivity, then finishes this screen.
     */
    override fun onBackPressed() {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("frag_type", R.id.main_tab_home)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        super.onBackPressed()
    }

    /**
     * Builds one analytics event from the loaded order; values are sent as strings, with yes/no
     * fields as fixed labels.
     */
    private fun reportPayment(order: OrderInfo) {
        // Both dates must be non-null and hold at least three "-"-separated parts, since indexes 1
        // and 2 are read; a value "a-b-c" becomes b月c日.
        val start = order.start_date!!
        val startArr = start.split("-")
        val startStr = startArr[1] + "月" + startArr[2] + "日"
        val end = order.end_date!!
        val endArr = end.split("-")
        val endStr = endArr[1] + "月" + endArr[2] + "日"
        // Flags 2 and 6 send a fixed label; any other flag sends the formatted range with the day
        // count from Utils.daysBetween.
        val date: String = if (order.flag == 2) {
            "时租房"
        } else if (order.flag == 6) {
            "凌晨房"
        } else {
            getString(R.string.order_normal_date_format, startStr, endStr, Utils.daysBetween(start, end))
        }
        val discountInfo = order.pay_info.detail
        var dis = ""
        if (discountInfo != null) {
            // Titles are joined with commas and the trailing comma removed below, e.g. titles A
            // and B give "A,B".
            for (discount in discountInfo) {
                dis = dis + discount.title + ","
            }
        }
        // With no discount detail, or an empty list, a fixed fallback label is sent instead of an
        // empty string.
        if (dis.isEmpty()) {
            dis = "优惠券支付"
        } else {
            dis = dis.substring(0, dis.length - 1)
        }
        // Several fields are derived from the order rather than copied: points use is true when
        // pay_info.score is above 0, and the ticket and add-on fields are true when their lists
        // are non-empty.
        Analytics.trackEvent("zhifuSuccess", mapOf(
                "jdname_var" to order.hotel_name,
                "ifyufu_var" to (if (order.must_pay) "是" else "否"),
                "jianshuyd_var" to order.amount.toString(),
                "ruzhutime_var" to date,
                "ifhuiquan_var" to (if (order.is_coupon_order) "是" else "否"),
                "ifjifen_var" to if (order.pay_info.score > 0) "是" else "否",
                "ifmenpiao_var" to if (!order.lmm_order_info.isNullOrEmpty()) "是" else "否",
                "ifzengzhi_var" to if (!order.yx_products.isNullOrEmpty()) "是" else "否",
                "ifxinyong_var" to (if (order.ali_credit) "是" else "否"),
                "cxmudi_var" to "",
                "ddmoney_var" to order.total_price.toString(),
                "yd_ruzhudata_var" to order.start_date.toString(),
                "zhifu_style_var" to dis,
                "hotel_id" to order.hotel_code
        ))
    }
}
