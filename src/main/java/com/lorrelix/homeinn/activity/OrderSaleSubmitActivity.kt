/*
 * Shows a booking form for one sale offer of one hotel room and submits it as an order. The hotel,
 * room and booking type come from the launching Intent, and the user, app config, dates and
 * location come from PreferenceManager. onCreate fills the views and wires the contact, invoice,
 * hour and purpose pickers, which keep their picks in fields. The submit button checks the contact
 * fields and calls submitOrder, which reads those fields into one parameter map and posts it.
 * orderCallback opens the payment screen for the new order and finishes this one; the
 * contact-saving, default-invoice and user-info calls run alongside it.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.umeng.analytics.MobclickAgent
import com.umeng.message.PushAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.AppConfig
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.model.Invoice
import com.lorrelix.homeinn.model.OrderResult
import com.lorrelix.homeinn.model.SuperRoom
import com.lorrelix.homeinn.model.User
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.util.AppUtils
import com.lorrelix.homeinn.tools.PreferenceManager
import com.lorrelix.homeinn.util.location.Location
import com.lorrelix.homeinn.activity.BaseActivity
import com.lorrelix.homeinn.dialog.HomeInnViewDialog as BottomDialog
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog as ProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog as ToastHelper
import com.lorrelix.homeinn.base.config.Constants
import com.lorrelix.homeinn.dialog.ContactChoiceDialog
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.util.Calendar
import java.util.HashMap

class OrderSaleSubmitActivity : BaseActivity() {

    /**
     * Assigned in onCreate from the "hotel_item" extra; when that extra is missing the screen
     * finishes before this field is ever read.
     */
    private lateinit var hotel: Hotel
    /**
     * Cast from the "room_item" extra with no null check. Only its first sale entry, sale[0], is
     * read for price, stock, sale code and pay rules.
     */
    private lateinit var room: SuperRoom

    /**
     * Empty means no purpose chosen; aimClick sets it to "business", "travel" or "rest", or back
     * to empty, and submitOrder sends it as is.
     */
    private var purpose: String = ""
    /**
     * Room count for the order. roomNumSel clamps it to at least 1, then to at most
     * room.sale[0].amount, then to at most 3.
     */
    private var amount: Int = 1
    /**
     * Read from "hotel_type" with HOUR as the default; only the HOUR and DAY values change what is
     * shown and sent.
     */
    private var bookingType: Int = 0
    /**
     * Start hour for an hourly booking, kept within 9..16; submitOrder sends it as start_time and
     * adds 4 for end_time.
     */
    private var selectedTime: Int = 0
    /**
     * Seeded from the stored user, then replaced by a contact-dialog pick or a system-contact
     * result; submit reads the EditTexts, not these fields.
     */
    private var contactPhone: String? = null
    private var contactName: String? = null
    /**
     * Null means no invoice is requested. It is set from the UserInvoiceActivity result and
     * cleared when that screen returns RESULT_FIRST_USER.
     */
    private var invoice: Invoice? = null

    /**
     * Bottom dialog that holds the hour list. onDestroy checks whether it is initialized to learn
     * whether onCreate got past its early return.
     */
    private lateinit var botViewDialog: BottomDialog
    /**
     * Bottom dialog that holds the purpose choices, opened from the purpose row.
     */
    private lateinit var aimDialog: BottomDialog

    /**
     * Reloaded in onResume so a login made on another screen is used at submit time; submitOrder
     * requires it to be non-null.
     */
    private var user: User? = null
    private var appConfig: AppConfig? = null
    private var location: Location? = null

    private lateinit var progressDialog: ProgressDialog
    private lateinit var userApi: UserAPIService
    private lateinit var orderApi: OrderAPIService
    private lateinit var toast: ToastHelper
    private lateinit var backAlert: HomeInnAlertDialog
    private lateinit var choiceDialog: ContactChoiceDialog

    private lateinit var inflater: LayoutInflater
    private lateinit var checkView: View
    /**
     * Row currently checked in the hour dialog; only assigned for hourly bookings, where the hour
     * list always has at least one row.
     */
    private lateinit var aimView: View

    /**
     * The early return for a missing hotel comes before setContentView and before any dialog
     * exists, which is why onDestroy guards its dismissals.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = intent
        bookingType = intent.getIntExtra("hotel_type", Constants.BookingType.HOUR)
        room = this.intent.getSerializableExtra("room_item") as SuperRoom

        // A nullable cast, so a missing hotel extra yields null and closes the screen instead of
        // throwing.
        val hotelTmp = this.intent.getSerializableExtra("hotel_item") as Hotel?
        if (hotelTmp == null) {
            finish()
            return
        } else {
            hotel = hotelTmp
        }

        location = PreferenceManager.location()
        user = PreferenceManager.user()
        // The config lookup is keyed by the user's auth token; with no stored user the key is
        // null.
        appConfig = PreferenceManager.appConfig(user?.auth_token)

        setContentView(R.layout.activity_order_submit)
        progressDialog = ProgressDialog(this)
        toast = ToastHelper(this)
        botViewDialog = BottomDialog(this, R.style.AppDialog_White_Bottom).setBottomStyle()
        inflater = LayoutInflater.from(this)

        userApi = ApiFactory.create(UserAPIService::class.java)
        orderApi = ApiFactory.create(OrderAPIService::class.java)

        val hotelName = findViewById<TextView>(R.id.order_hotel_name)
        hotelName.text = hotel.name
        val roomName = findViewById<TextView>(R.id.order_room_name)
        roomName.text = room.room_name

        // Only entries 1 and 2 of the stored calendar list are read: entry 1 as the start date,
        // and for day bookings entry 2 as the end date.
        val calendars = PreferenceManager.calendars()
        if (bookingType == Constants.BookingType.HOUR) {
            val orderDate = findViewById<TextView>(R.id.order_date)
            orderDate.text = getString(R.string.order_hour_date_format, AppUtils.formatDate(calendars[1], "yyyy-MM-dd"))

            val orderDay = findViewById<TextView>(R.id.order_day)
            // Hourly stays are always shown as 4 hours, matching end_time = start_time + 4 in
            // submitOrder.
            orderDay.text = getString(R.string.hour_text_format, 4)
        } else if (bookingType == Constants.BookingType.DAY) {
            val orderDate = findViewById<TextView>(R.id.order_date)
            orderDate.text = getString(R.string.order_date_format, AppUtils.formatDate(calendars[1], "yyyy-MM-dd"), AppUtils.formatDate(calendars[2], "yyyy-MM-dd"))

            val orderDay = findViewById<TextView>(R.id.order_day)
            orderDay.text = getString(R.string.day_text_format, 1)
        }

        contactName = if (user != null) user!!.name else ""
        contactPhone = if (user != null) user!!.phone else ""

        val contactNameText = findViewById<EditText>(R.id.order_contact_name)
        contactNameText.setText(contactName)
        // The touch listeners only log an analytics event and return false, so the touch is not
        // consumed and still reaches the EditText.
        contactNameText.setOnTouchListener(View.OnTouchListener { view, motionEvent ->
            MobclickAgent.onEvent(this@OrderSaleSubmitActivity, "book_submit_contact_name")
            false
        })
        val contactTelText = findViewById<EditText>(R.id.order_contact_tel)
        contactTelText.setText(contactPhone)
        contactTelText.setOnTouchListener(View.OnTouchListener { view, motionEvent ->
            MobclickAgent.onEvent(this@OrderSaleSubmitActivity, "book_submit_contact_phone")
            false
        })

        val split = findViewById<TextView>(R.id.order_contact_btn)
        split.setOnClickListener {
            MobclickAgent.onEvent(this@OrderSaleSubmitActivity, "book_submit_contact_choice")
            choiceDialog.show()
        }

        // Price details, coupons and credit are hidden, and the price row's click listener is
        // removed, so none of them can be used on this screen.
        val priceDetailTag = findViewById<TextView>(R.id.price_detail_tag)
        priceDetailTag.visibility = View.GONE
        findViewById<LinearLayout>(R.id.price_click_layout).setOnClickListener(null)

        val commitCouponLayout = findViewById<LinearLayout>(R.id.commit_coupon_layout)
        commitCouponLayout.visibility = View.GONE

        val commitCreditLayout = findViewById<LinearLayout>(R.id.commit_credit_layout)
        commitCreditLayout.visibility = View.GONE

        val numText = findViewById<TextView>(R.id.num_text)
        numText.text = amount.toString()

        val numDecBtn = findViewById<ImageButton>(R.id.num_dec_btn)
        val numAddBtn = findViewById<ImageButton>(R.id.num_add_btn)
        // Minus starts disabled because amount starts at the minimum of 1. Plus is enabled only
        // when the sale offers more than one room.
        if (room.sale[0].amount > 1) {
            numDecBtn.isEnabled = false
            numAddBtn.isEnabled = true
        } else {
            numDecBtn.isEnabled = false
            numAddBtn.isEnabled = false
        }

        val commitTimeLayout = findViewById<LinearLayout>(R.id.commit_time_layout)
        if (bookingType == Constants.BookingType.HOUR) {
            if (bookingType == Constants.BookingType.HOUR) {
                // Starts at the next whole hour, clamped to 9..16. At 14:20 HOUR_OF_DAY is 14,
                // giving 15; at 07:10 it gives 8, raised to 9; at 20:00 it gives 21, lowered to
                // 16.
                val now = Calendar.getInstance()
                val calHour = now.get(Calendar.HOUR_OF_DAY) + 1
                selectedTime = if (calHour < 9) 9 else calHour
                selectedTime = if (selectedTime > 16) 16 else selectedTime
                val time = findViewById<TextView>(R.id.time_text)
                time.text = getString(R.string.time_format, selectedTime)
            }
            val dialog = inflater.inflate(R.layout.dialog_submit_time, null, false)
            val container = dialog.findViewById<ViewGroup>(R.id.time_container)
            // One checkable row per hour from selectedTime through 16; with selectedTime 15 the
            // rows are 15 and 16. Since selectedTime never exceeds 16, at least one row exists.
            for (i in selectedTime..16) {
                val item = inflater.inflate(R.layout.item_checker, null, false)
                val check = item.findViewById<View>(R.id.checker)
                // The hour is stored as the row's tag; the click handler reads it back with an Int
                // cast.
                check.tag = i
                if (i == selectedTime) { // 默认选中最接近当前时间点
                    checkView = check
                    val checkTag = check.findViewById<ImageView>(R.id.check_tag)
                    checkTag.setImageResource(R.drawable.normal_checker_checked)
                }
                val checkText = check.findViewById<TextView>(R.id.check_text)
                checkText.text = getString(R.string.time_format, i)
                // On a row click: clear the previous check mark, take the hour from the tag,
                // update the time label, mark this row, remember it as checkView, then close the
                // dialog.
                check.setOnClickListener {
                    checkView.findViewById<ImageView>(R.id.check_tag).setImageResource(R.drawable.normal_checker_unchecked)
                    selectedTime = it.tag as Int
                    findViewById<TextView>(R.id.time_text).text = getString(R.string.time_format, selectedTime)
                    it.findViewById<ImageView>(R.id.check_tag).setImageResource(R.drawable.normal_checker_checked)
                    checkView = it
                    botViewDialog.dismiss()
                }
                container.addView(item)
            }
            botViewDialog.setContentViews(dialog)
            commitTimeLayout.visibility = View.VISIBLE
            commitTimeLayout.setOnClickListener {
                botViewDialog.show()
            }
        } else {
            commitTimeLayout.visibility = View.GONE
        }
        findViewById<TextView>(R.id.score_tag).visibility = View.GONE
        findViewById<TextView>(R.id.price_tag).visibility = View.VISIBLE
        // Shown price is the sale price times the room count; price 98 with amount 2 shows 196.
        // roomNumSel recomputes it the same way.
        findViewById<TextView>(R.id.order_price_text).text = (room.sale[0].price * amount).toString()

        val invoiceHeaderLayout = findViewById<LinearLayout>(R.id.invoice_header_layout)
        // The invoice row is hidden only when the hotel brand equals "yssjms"; every other brand
        // shows it.
        if (hotel.brand != "yssjms") {
            invoiceHeaderLayout.visibility = View.VISIBLE
        } else {
            invoiceHeaderLayout.visibility = View.GONE
        }

        invoiceHeaderLayout.setOnClickListener {
            val intent = Intent(this@OrderSaleSubmitActivity,
                    UserInvoiceActivity::class.java)
            intent.putExtra("sel_model", true)
            // support_special is true only when the hotel's service value contains "1045"; the
            // invoice screen receives it as a flag.
            intent.putExtra("support_special", hotel.service.contains("1045"))
            startActivityForResult(intent, requestInvoiceCode)
        }

        val commitBtn = findViewById<Button>(R.id.commit_order_btn)
        commitBtn.text = getString(R.string.label_submit_order)
        commitBtn.setOnClickListener {
            MobclickAgent.onEvent(this@OrderSaleSubmitActivity, "book_submit_confirm")

            val refName = findViewById<EditText>(R.id.order_contact_name)
            // The trim lambda drops leading and trailing characters up to and including the space,
            // so control characters are removed as well.
            val name = refName.text.toString().trim({ it <= ' ' })

            val refPhone = findViewById<EditText>(R.id.order_contact_tel)
            val phone = refPhone.text.toString().trim({ it <= ' ' })

            // Rejects an empty name, an empty phone, or a phone shorter than 11 characters. A
            // 10-character phone is refused, but length and content are not otherwise checked.
            if (name == "" || phone == "" || phone.length < 11) {
                toast.show(R.string.warning_need_contact)
            } else {
                submitOrder(name, phone)
            }
        }

        val orderTip = findViewById<TextView>(R.id.order_tip_text)
        // The booking tip is built as HTML fragments and rendered through AppUtils.formatHtml.
        var tipText = "<font color=\"#3E1A1D\">"

        tipText += "<p><b>预订提示：</b></p><p>"

        tipText += "<p>* 该订单需要在请于入住日中午<font color=\"#ff9800\"><b>30分钟</b></font>内支付，逾时订单将会被取消</p>"

        tipText += "<p>* 支付后订单<font color=\"#ff9800\"><b>不可取消</b></font></p>"

        if (tipText.length > 0) {
            findViewById<LinearLayout>(R.id.order_tip_layout)?.visibility = View.VISIBLE
            orderTip?.text = AppUtils.formatHtml(tipText)
        } else {
            findViewById<LinearLayout>(R.id.order_tip_layout)?.visibility = View.GONE
        }

        findViewById<TextView>(R.id.order_hotel_name).requestFocus()

        findViewById<LinearLayout>(R.id.commit_aim_layout).setOnClickListener {
            aimDialog.show()
        }

        // A picked contact fills both EditTexts. The system-contact option starts
        // ContactSystemActivity, whose result is handled in onActivityResult, which also dismisses
        // this dialog.
        choiceDialog = ContactChoiceDialog(this)
        choiceDialog.setOnContactSelect { contact ->
            contactName = contact.name
            contactPhone = contact.phone

            val nameText = findViewById<EditText>(R.id.order_contact_name)
            nameText.setText(contactName)

            val contactTel = findViewById<EditText>(R.id.order_contact_tel)
            contactTel.setText(contactPhone)
        }
        choiceDialog.setOnSelSysContact {
            val intent = Intent(this@OrderSaleSubmitActivity, ContactSystemActivity::class.java)
            startActivityForResult(intent, requestContactCode)
        }

        // The first button finishes the screen and the second does nothing; a tap outside or back
        // also cancels the dialog.
        backAlert = HomeInnAlertDialog(this).cancelable(true).cancelOutside(true)
                .setContent(R.string.warning_order_submit_back)
                .setFirstButton(R.string.label_order_submit_back_ok, View.OnClickListener { finish() })
                .setSecondButton(R.string.label_order_submit_back_cancel, NoopClickListener)

        aimView = inflater.inflate(R.layout.dialog_submit_aim, null, false)
        aimDialog = BottomDialog(this, R.style.AppDialog_White_Bottom).setBottomStyle()
        aimDialog.setContentViews(aimView)
    }

    /**
     * Builds every order field as a string in one map and posts it. user!! makes a stored user a
     * precondition: with none, this throws before any request is sent.
     */
    private fun submitOrder(name: String, phone: String) {
        val params = HashMap<String, String>()
        params.put("hotel_code", hotel.code)
        params.put("room_type", room.room_type)
        params.put("amount", amount.toString())
        params.put("contact_name", name)
        params.put("contact_phone", phone)
        params.put("auth_token", user!!.auth_token)
        // Invoice title and type are added only when an invoice was chosen. Type 0 also adds tax
        // code, bank and contact fields; other types send only title and type.
        if (invoice != null) {
            // Every plain space is removed from the title, so "A B Co" is sent as "ABCo"; other
            // whitespace is kept.
            params.put("invoice_title", invoice!!.invoice_head.replace(" ".toRegex(), ""))
            params.put("invoice_type", invoice!!.type.toString())
            if (invoice!!.type == 0) {
                params.put("tax_code", invoice!!.tax_code)
                params.put("bank_name", invoice!!.bank_name)
                params.put("bank_acc", invoice!!.bank_acc)
                params.put("invoice_address", invoice!!.address)
                params.put("invoice_mobile", invoice!!.mobile)
            }
        }

        params.put("sale_code", room.sale[0].code)

        // 下单参数
        val must_pay = if (room.sale[0].rules!!.must_pay) {
            "1"
        } else if (user != null && appConfig != null) {
            if (appConfig!!.must_pay) "1" else "0"
        } else {
            "0"
        }
        // must_pay is "1" when the sale rule demands payment. Otherwise it follows
        // appConfig.must_pay when user and config are both present, and is "0" if not. The rules!!
        // requires sale[0].rules to be non-null.
        params.put("must_pay", must_pay)
        // order_source is whatever AppUtils.metaData returns for the "UMENG_CHANNEL" key.
        params.put("order_source", AppUtils.metaData(this, "UMENG_CHANNEL"))
        params.put("purpose", purpose)

        // Location fields are sent only when a location was stored, with missing city, area or
        // street sent as empty strings.
        if (location != null) {
            params.put("location_city", location!!.city ?: "")
            params.put("location_area", location!!.area ?: "")
            params.put("location_street", location!!.street ?: "")
        }

        params.put("device_id", PushAgent.getInstance(this).registrationId)
        params.put("version", AppUtils.versionName(this))

        // Hourly orders send hours: start 15 gives start_time "15" and end_time "19". Day orders
        // re-read the stored calendars at submit time and send entries 1 and 2 as dates.
        if (bookingType == Constants.BookingType.HOUR) {
            params.put("start_time", selectedTime.toString())
            params.put("end_time", (selectedTime + 4).toString())
        } else if (bookingType == Constants.BookingType.DAY) {
            val calendars = PreferenceManager.calendars()
            params.put("start_date", AppUtils.formatDate(calendars[1], "yyyy-MM-dd"))
            params.put("end_date", AppUtils.formatDate(calendars[2], "yyyy-MM-dd"))
        }

        "order params = $params"

        // The progress dialog is shown before enqueueing; every path in orderCallback dismisses
        // it.
        progressDialog.show()
        orderApi.postCreateOrder(params).enqueue(orderCallback)

        // 记录常用联系人
        val token = PreferenceManager.getUserToken()
        // The contact is saved in parallel with order creation, whatever the order's outcome, and
        // its response is ignored.
        userApi.postAddContact(token, name, phone).enqueue(object : Callback<ApiResponse<Any>> {
            override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
                // Noop
            }

            override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                // Noop
            }
        })
    }

    /**
     * Moves amount by one for the minus or plus button, re-enables both buttons, then clamps. Any
     * other view id only re-runs the clamps and refreshes the labels.
     */
    fun roomNumSel(v: View) {
        when (v.id) {
            R.id.num_dec_btn -> {
                MobclickAgent.onEvent(this@OrderSaleSubmitActivity, "book_submit_amount_dec")
                amount--
            }
            R.id.num_add_btn -> {
                MobclickAgent.onEvent(this@OrderSaleSubmitActivity, "book_submit_amount_add")
                amount++
            }
        }
        val numDecBtn = findViewById<ImageButton>(R.id.num_dec_btn)
        numDecBtn.isEnabled = true
        val numAddBtn = findViewById<ImageButton>(R.id.num_add_btn)
        numAddBtn.isEnabled = true

        // The clamps run in order, and each one that fires disables its button. With 5 rooms on
        // sale, adding from 3 gives 4, which the last clamp lowers back to 3 and plus is disabled.
        if (amount <= 1) {
            amount = 1
            val numDecBtn = findViewById<ImageButton>(R.id.num_dec_btn)
            numDecBtn.isEnabled = false
        }

        // With 2 rooms on sale, adding from 2 gives 3, which is lowered to 2 here, and plus is
        // disabled.
        if (amount >= room.sale[0].amount) {
            amount = room.sale[0].amount
            val numAddBtn = findViewById<ImageButton>(R.id.num_add_btn)
            numAddBtn.isEnabled = false
        }
        if (amount >= 3) {
            amount = 3
            val numAddBtn = findViewById<ImageButton>(R.id.num_add_btn)
            numAddBtn.isEnabled = false
        }

        // Price and count labels are refreshed from the clamped amount, so the screen matches what
        // submitOrder will send.
        val scoreTag = findViewById<TextView>(R.id.score_tag)
        scoreTag.visibility = View.GONE
        val priceTag = findViewById<TextView>(R.id.price_tag)
        priceTag.visibility = View.VISIBLE
        val priceText = findViewById<TextView>(R.id.order_price_text)
        priceText.text = (room.sale[0].price * amount).toString()

        val numText = findViewById<TextView>(R.id.num_text)
        numText.text = amount.toString()
    }

    /**
     * Contact results are used only with RESULT_OK and data present. Invoice results need data; OK
     * stores the invoice, RESULT_FIRST_USER clears it, and any other code keeps the current one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == requestContactCode
                && resultCode == Activity.RESULT_OK
                && data != null) {
            contactName = data.getStringExtra("name")
            contactPhone = data.getStringExtra("phone")

            val refName = findViewById<EditText>(R.id.order_contact_name)
            refName.setText(contactName)

            val refPhone = findViewById<EditText>(R.id.order_contact_tel)
            refPhone.setText(contactPhone)

            choiceDialog.dismiss()
        } else if (requestCode == requestInvoiceCode && data != null) {
            if (resultCode == Activity.RESULT_OK) {
                invoice = data.getSerializableExtra("invoice_data") as Invoice

                val refName = findViewById<TextView>(R.id.invoice_input)
                refName.text = if (invoice != null) invoice!!.invoice_head else ""
            } else if (resultCode == Activity.RESULT_FIRST_USER) {
                // RESULT_FIRST_USER from the invoice screen drops the invoice, so submitOrder
                // sends no invoice fields.
                val refName = findViewById<TextView>(R.id.invoice_input)
                refName.text = ""
                invoice = null
            }
        }
    }

    /**
     * Clears all three check marks first, then toggles. Tapping the chosen purpose again resets it
     * to empty with no mark; tapping another selects it. From "travel", tapping travel gives ""
     * and tapping business gives "business".
     */
    fun aimClick(v: View) {
        findViewById<ImageView>(R.id.aim_business_tag).setImageResource(R.drawable.normal_checker_unchecked)
        findViewById<ImageView>(R.id.aim_travel_tag).setImageResource(R.drawable.normal_checker_unchecked)
        findViewById<ImageView>(R.id.aim_meet_tag).setImageResource(R.drawable.normal_checker_unchecked)
        when (v.id) {
            R.id.aim_tab_business -> if (purpose == "business") {
                purpose = ""
            } else {
                purpose = "business"
                val tag = findViewById<ImageView>(R.id.aim_business_tag)
                tag.setImageResource(R.drawable.normal_checker_checked)
            }
            R.id.aim_tab_travel -> if (purpose == "travel") {
                purpose = ""
            } else {
                purpose = "travel"
                val tag = findViewById<ImageView>(R.id.aim_travel_tag)
                tag.setImageResource(R.drawable.normal_checker_checked)
            }
            // The rest tab is paired with the aim_meet_tag image.
            R.id.aim_tab_rest -> if (purpose == "rest") {
                purpose = ""
            } else {
                purpose = "rest"
                val tag = findViewById<ImageView>(R.id.aim_meet_tag)
                tag.setImageResource(R.drawable.normal_checker_checked)
            }
        }
    }

    /**
     * Back always shows the confirmation and never calls super, so the screen closes only through
     * the alert's first button.
     */
    override fun onBackPressed() {
        backAlert.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // After the early return in onCreate none of these dialogs exist, and reading them would
        // throw. botViewDialog is assigned after toast and progressDialog, so once it is set those
        // two are set as well.
        if (!::botViewDialog.isInitialized) return
        toast.dismiss()
        progressDialog.dismiss()
        botViewDialog.dismiss()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        // Reloads user and config on every resume so later submits see a login made on another
        // screen.
        user = PreferenceManager.user()
        appConfig = PreferenceManager.appConfig(user?.auth_token)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    /**
     * Called for the user-info refresh that follows a successful order. A user with an empty
     * auth_token gets the stored token. The merged user is saved only when a non-empty token
     * results, and failures change nothing.
     */
    private val userInfoCallback: Callback<ApiResponse<User>> = object : Callback<ApiResponse<User>> {
        override fun onResponse(call: Call<ApiResponse<User>>, response: Response<ApiResponse<User>>?) {
            var mUser: User? = null
            if (response != null && response.isSuccessful && response.body()?.data != null) {
                mUser = response.body()?.data
                val token = PreferenceManager.getUserToken()
                if (mUser != null && token != null && mUser.auth_token.length == 0) {
                    mUser.auth_token = token
                }
                if (mUser != null && mUser.auth_token.length != 0) {
                    PreferenceManager.saveUser(AppUtils.mergeUser(PreferenceManager.user(), mUser, 0))
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<User>>, t: Throwable) {
            // Do nothing
        }
    }

    companion object {
        private var requestContactCode = 0x114
        private var requestInvoiceCode = 0x117
    }

    private object NoopClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            // Noop
        }
    }

    /**
     * An order counts as created only with an HTTP success, result_code 0 and non-null data. Any
     * other response shows the server's result text, and a non-success or failed call shows the
     * no-response message.
     */
    private val orderCallback : Callback<ApiResponse<OrderResult>> = object : Callback<ApiResponse<OrderResult>> {
        override fun onResponse(call: Call<ApiResponse<OrderResult>>, response: Response<ApiResponse<OrderResult>>?) {
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0
                        && response.body()?.data != null) {
                    // When an invoice was used, it is posted as the default invoice; the reply is
                    // ignored.
                    if (invoice != null) {
                        orderApi.postDefaultInvoice(invoice!!.invoice_id, PreferenceManager.getUserToken()).enqueue(object : Callback<String> {
                            override fun onResponse(call: Call<String>, response: Response<String>) {
                                // Noop
                            }

                            override fun onFailure(call: Call<String>, t: Throwable) {
                                // Noop
                            }
                        })
                    }

                    PreferenceManager.refresh()
                    // User info is re-fetched after the refresh; userInfoCallback only writes
                    // preferences, so its reply can still be handled after finish().
                    userApi.getUserInfo(PreferenceManager.getUserToken()).enqueue(userInfoCallback)

                    // The payment screen gets the new order code and is_new_order = true, then
                    // this screen closes so back does not return to the submitted form.
                    val payIntent = Intent(this@OrderSaleSubmitActivity, OrderPayActivity::class.java)
                    payIntent.putExtra("is_new_order", true)
                    payIntent.putExtra("order_code", response.body()?.data!!.order_code)
                    startActivity(payIntent)

                    progressDialog.dismiss()
                    finish()
                    // Returning here keeps the success path from reaching the error toast below.
                    return
                }
                progressDialog.dismiss()
                toast.show(response.body()?.result)
            } else {
                progressDialog.dismiss()
                toast.show(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<OrderResult>>, t: Throwable) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }
    }

}
