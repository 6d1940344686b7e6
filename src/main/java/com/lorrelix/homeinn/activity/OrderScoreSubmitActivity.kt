/*
 * Runs a booking screen for a room paid with points instead of money. It shows the hotel, room,
 * stay dates and contact fields, and it works out the point total as the per-night scores times
 * the room count. That total is checked against the user's points. Submitting opens a dialog that
 * asks for an SMS verification code, and a 60-second resend countdown is saved in
 * SharedPreferences so it carries over when the screen is resumed. Once the code is entered, the
 * order is posted. On success, the screen refreshes the stored user, opens PaySuccessActivity and
 * finishes.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.model.OrderResult
import com.lorrelix.homeinn.model.Room
import com.lorrelix.homeinn.model.DailyPrices as RoomInfo
import com.lorrelix.homeinn.model.User
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.util.AppUtils
import com.lorrelix.homeinn.util.UserPrefs
import com.lorrelix.homeinn.util.location.Location
import com.lorrelix.homeinn.activity.BaseActivity
import com.lorrelix.homeinn.dialog.HomeInnViewDialog as BottomDialog
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog as ProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog as ToastHelper
import com.lorrelix.homeinn.dialog.ContactChoiceDialog
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.dialog.PriceDetailDialog

import kotlinx.android.synthetic.main.activity_order_submit.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OrderScoreSubmitActivity : BaseActivity() {

    private var room: Room? = null
    /**
     * Holds the per-night entries whose scores make up the point price, plus the hint text shown
     * in the tip area.
     */
    private lateinit var roomInfo: RoomInfo
    private var hotel: Hotel? = null
    private var location: Location? = null
    private var user: User? = null
    private var contactName: String? = null
    private var contactPhone: String? = null

    private lateinit var validView: View
    private lateinit var priceDialog: PriceDetailDialog
    private lateinit var choiceDialog: ContactChoiceDialog
    private lateinit var validDialog: BottomDialog
    private lateinit var backAlert: HomeInnAlertDialog
    private lateinit var toast: ToastHelper
    private lateinit var progressDialog: ProgressDialog
    private lateinit var orderApi: OrderAPIService
    private lateinit var userApi: UserAPIService

    private lateinit var inflater: LayoutInflater
    private lateinit var getCodeBtn: Button
    /**
     * A value of -1 means no code has been requested by this instance yet; onResume uses that to
     * choose between the "get code" and "get new code" labels.
     */
    private var countdown = -1
    private lateinit var shared: SharedPreferences
    /**
     * Number of rooms booked. roomNumSel keeps it between 1 and 3 and never lets it go above
     * room.amount.
     */
    private var amount = 1

    /**
     * Holds one of "business", "travel" or "rest", or the empty string when no trip purpose is
     * chosen; it is sent as is with the order.
     */
    private var purpose = ""

    companion object {
        private val contactRequestCode = 0x114
        private val waitSeconds = 60
        private val validTimeKey = "valid_time"

        /**
         * Adds up the score of every night's entry; an empty list gives 0. For example, nights
         * scored 100 and 120 give 220.
         */
        private fun sumScore(list: List<RoomInfo.RoomInfoItem>):Int {
            var total =0;
            list.forEach {
                total += it.score
            }
            return total

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The room_item and info_item extras are required, because these non-null casts throw if
        // either is missing. A missing hotel_item calls finish() instead, but the rest of onCreate
        // still runs.
        room = intent.getSerializableExtra("room_item") as Room
        roomInfo = intent.getSerializableExtra("info_item") as RoomInfo
        shared = getSharedPreferences("submit", Context.MODE_PRIVATE)
        val hotel = intent.getSerializableExtra("hotel_item") as Hotel?
        if (hotel == null) {
            finish()
        } else {
            this.hotel = hotel
        }
        setContentView(R.layout.activity_order_submit)
        progressDialog = ProgressDialog(this)
        toast = ToastHelper(this)
        inflater = LayoutInflater.from(this)
        choiceDialog = ContactChoiceDialog(this)
        location = UserPrefs.getLocation()
        user = UserPrefs.getUser()
        userApi = ApiFactory.create(UserAPIService::class.java)
        orderApi = ApiFactory.create(OrderAPIService::class.java)

        // Safe call, because hotel may still be null here when the activity is already finishing.
        order_hotel_name.text = this.hotel?.name
        order_room_name.text = room!!.room_name
        val dates = UserPrefs.getStayDates()
        order_date.text = AppUtils.formatText(getString(R.string.order_date_format,
                AppUtils.formatDate(dates[1], "yyyy-MM-dd"),
                AppUtils.formatDate(dates[2], "yyyy-MM-dd")))
        order_day.text = getString(R.string.day_text_format, roomInfo.info.size)
        // Prefills the contact fields from the logged-in user, or leaves them empty for a guest.
        contactName = if (user != null) user!!.name else ""
        contactPhone = if (user != null) user!!.phone else ""
        order_contact_name.setText(contactName)
        order_contact_name.setOnTouchListener { view, motionEvent ->
            MobclickAgent.onEvent(this@OrderScoreSubmitActivity, "book_submit_contact_name")
            false
        }
        order_contact_tel.setText(contactPhone)
        order_contact_tel.setOnTouchListener { v, event ->
            MobclickAgent.onEvent(this@OrderScoreSubmitActivity, "book_submit_contact_phone")
            false
        }
        order_contact_btn.setOnClickListener {
            MobclickAgent.onEvent(this@OrderScoreSubmitActivity, "book_submit_contact_choice")
            choiceDialog.show()
        }
        price_detail_tag.visibility = View.VISIBLE
        // priceDialog is only assigned further down in onCreate. This works because the listener
        // cannot run until onCreate has returned.
        price_click_layout.setOnClickListener {
            priceDialog.setScoreRoom(roomInfo, amount, sumScore(roomInfo.info) * amount)
            priceDialog.show()
        }
        num_text.text = (amount).toString()
        // Elvis binds tighter than '>', so this reads (mount ?: 0) > 1. The minus button always
        // starts disabled since amount starts at 1, and plus is enabled only when mount is above
        // 1.
        if (room?.score?.mount ?: 0 > 1) {
            num_dec_btn.isEnabled = false
            num_add_btn.isEnabled = true
        } else {
            num_dec_btn.isEnabled = false
            num_add_btn.isEnabled = false
        }
        commit_coupon_layout.visibility = View.GONE
        invoice_header_layout.visibility = View.GONE
        commit_credit_layout.visibility = View.GONE
        // 更新提示显示
        updateTipVisibility()
        // 更新底部总价(积分) 详情显示
        price_tag.visibility = View.GONE
        score_tag.visibility = View.VISIBLE
        order_price_text.text = (sumScore(roomInfo.info) * amount).toString()
        // The button is enabled only when the total fits in the user's points. For example, a
        // 220-point stay times 2 rooms is 440, which is more than 400 points, so the button is
        // disabled. Guests always get an enabled button.
        commit_order_btn.isEnabled = if (user != null) {
            (sumScore(roomInfo.info) * amount) <= user!!.points
        } else {
            true
        }
        if (user != null) {
            if ((sumScore(roomInfo.info) * amount) > user!!.points) {
                commit_order_btn.setText(R.string.label_score_not_enough)
            } else {
                commit_order_btn.setText(R.string.label_submit_score_order)
            }
        } else {
            commit_order_btn.setText(R.string.label_submit_score_order)
        }

        // 设置按钮点击
        commit_order_btn.setOnClickListener {
            MobclickAgent.onEvent(this@OrderScoreSubmitActivity, "book_submit_confirm")
            // 积分对话框显示
            val text = validView.findViewById(R.id.valid_message) as TextView
            text.text = AppUtils.formatText(getString(R.string.score_valid_message_format,
                    (sumScore(roomInfo.info) * amount)
            ))
            validDialog.show()
        }
        order_hotel_name.requestFocus()

        // 联系人对话框点击监听
        choiceDialog.setOnContactSelect {
            contactName = it.name
            contactPhone = it.phone
            order_contact_name.setText(contactName)
            order_contact_tel.setText(contactPhone)
        }
        choiceDialog.setOnSelSysContact {
            startActivityForResult(Intent(this, ContactSystemActivity::class.java), contactRequestCode)
        }

        // Back presses go through this confirm dialog (see onBackPressed); only its first button
        // finishes the activity.
        backAlert = HomeInnAlertDialog(this).cancelable(true).cancelOutside(true)
                .setContent(R.string.warning_order_submit_back)
                .setFirstButton(R.string.label_order_submit_back_ok, View.OnClickListener {
                    finish()
                })
                .setSecondButton(R.string.label_order_submit_back_cancel, null)

        validDialog = BottomDialog(this)
        validDialog.setCanceledOnTouchOutside(false)
        priceDialog = PriceDetailDialog(this)

        // The dialog layout is inflated once and reused, so the code field and the countdown
        // button keep their state between openings.
        validView = inflater.inflate(R.layout.dialog_score_valid, null, false)
        validView.findViewById<View>(R.id.valid_close).setOnClickListener { validDialog.dismiss() }
        val tell = validView.findViewById(R.id.valid_tell) as TextView
        tell.text = if (user != null) user!!.phone else ""
        validView.findViewById<View>(R.id.valid_ok).setOnClickListener {
            // trim with '<= ' '' strips spaces and any control characters at both ends.
            val up_name = order_contact_name.text.toString().trim { it <= ' ' }
            val up_phone = order_contact_tel.text.toString().trim { it <= ' ' }
            // A blank code stops here with a toast, so submitOrder is always given a non-blank
            // code from this path.
            val code = (validView.findViewById(R.id.valid_code) as TextView).text.toString().trim { it <= ' ' }
            if (code.isBlank()) {
                toast.show(R.string.label_need_verify_code)
            } else {
                submitOrder(up_name, up_phone, code)
            }
        }

        getCodeBtn = validView.findViewById(R.id.valid_get_code) as Button
        // Disables the button before the request goes out, so it can't be sent twice.
        // ValidCodeCallback either starts the countdown or re-enables the button.
        getCodeBtn.setOnClickListener {
            progressDialog.show()
            getCodeBtn.isEnabled = false
            getCodeBtn.setText(R.string.label_sending_code)
            val authToken = UserPrefs.getUserToken()
            orderApi.getSendScoreCode(authToken, "android").enqueue(validCodeCallback)
        }

        validDialog.setContentViews(validView)

    }

    /**
     * Takes the name and phone returned by ContactSystemActivity, but only for this request code,
     * an OK result and non-null data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == contactRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            contactName = data.getStringExtra("name")
            contactPhone = data.getStringExtra("phone")
            order_contact_name.setText(contactName)
            order_contact_tel.setText(contactPhone)
            choiceDialog.dismiss()
        }
    }

    /**
     * Handles both quantity buttons, choosing by view id. The clamps run in order: first a floor
     * of 1, then a cap of 3, then a cap at room.amount. For example, with room.amount 2, tapping
     * plus at 2 keeps the count at 2 and disables plus.
     */
    fun roomNumSel(v: View) {
        when (v.id) {
            R.id.num_dec_btn -> {
                MobclickAgent.onEvent(this@OrderScoreSubmitActivity, "book_submit_amount_dec")
                amount--
            }
            R.id.num_add_btn -> {
                MobclickAgent.onEvent(this@OrderScoreSubmitActivity, "book_submit_amount_add")
                amount++
            }
        }
        // Re-enables both buttons first so that only the clamp checks below can disable them.
        num_dec_btn.isEnabled = true
        num_add_btn.isEnabled = true
        if (amount <= 1) {
            amount = 1
            num_dec_btn.isEnabled = false
        }
        if (amount >= 3) {
            amount = 3
            num_add_btn.isEnabled = false
        }
        // 此房间已达所剩数量，不能再增加
        if (amount >= room!!.amount) {
            amount = room!!.amount
            num_add_btn.isEnabled = false
        }

        updateTipVisibility()
        // 更新底部总价(积分)/详情显示
        price_tag.visibility = View.GONE
        score_tag.visibility = View.VISIBLE
        order_price_text.text = (sumScore(roomInfo.info) * amount).toString()
        // Repeats the points check from onCreate for the new total, so the enabled state and the
        // label follow the quantity.
        if (user != null) {
            if ((sumScore(roomInfo.info) * amount) > user!!.points) {
                commit_order_btn.isEnabled = false
                commit_order_btn.setText(R.string.label_score_not_enough)
            } else {
                commit_order_btn.isEnabled = true
                commit_order_btn.setText(R.string.label_submit_score_order)
            }
        } else {
            commit_order_btn.isEnabled = true
            commit_order_btn.setText(R.string.label_submit_score_order)

        }
        num_text.text = amount.toString()
    }

    /**
     * Shows the tip row only when roomInfo.hint is not empty.
     */
    private fun updateTipVisibility() {
        val s = roomInfo.hint
        if (s.isNotEmpty()) {
            order_tip_layout?.visibility = View.VISIBLE
            order_tip_text?.text = AppUtils.formatText(s)
        } else {
            order_tip_layout?.visibility = View.GONE
        }
    }

    /**
     * Works like a radio group that can be switched off. All three markers are cleared first, then
     * the tapped one is marked unless it was already selected, in which case the purpose goes back
     * to empty. The rest tab sets the aim_meet_tag marker.
     */
    fun aimClick(v: View) {
        aim_business_tag.setImageResource(R.drawable.normal_checker_unchecked)
        aim_travel_tag.setImageResource(R.drawable.normal_checker_unchecked)
        aim_meet_tag.setImageResource(R.drawable.normal_checker_unchecked)
        when (v.id) {
            R.id.aim_tab_business -> {
                if (purpose == "business") {
                    purpose = ""
                } else {
                    purpose = "business"
                    aim_business_tag.setImageResource(R.drawable.normal_checker_checked)
                }
            }
            R.id.aim_tab_travel -> {
                if (purpose == "travel") {
                    purpose = ""
                } else {
                    purpose = "travel"
                    aim_travel_tag.setImageResource(R.drawable.normal_checker_checked)
                }
            }
            R.id.aim_tab_rest -> {
                if (purpose == "rest") {
                    purpose = ""
                } else {
                    purpose = "rest"
                    aim_meet_tag.setImageResource(R.drawable.normal_checker_checked)
                }
            }
        }
    }

    override fun onBackPressed() {
        backAlert.show()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stores a timestamp 60 seconds in the past, so the next onResume measures a gap of at
        // least 60 seconds and leaves the code button enabled instead of counting down.
        shared.edit().putLong(validTimeKey, System.currentTimeMillis() - 1000 * 60).commit()
        toast.dismiss()
        progressDialog.dismiss()
        validDialog.dismiss()
        priceDialog.dismiss()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        val now = System.currentTimeMillis()
        // Seconds since the last code request; a missing key defaults to 0 and gives a very large
        // value. A gap of 1 to 59 seconds resumes the countdown, for example a request 20 seconds
        // ago resumes at 40. A gap of 0 seconds falls to the else branch.
        val duration = ((now - shared.getLong(validTimeKey, 0)) / 1000).toInt()
        if (duration > 0 && duration <= 59) {
            countdown = waitSeconds - duration
            // Removing pending ticks first keeps two countdown chains from running at once.
            countdownHandler.removeMessages(1)
            countdownHandler.sendEmptyMessage(1)
        } else {
            getCodeBtn.isEnabled = true
            if (countdown == -1) {
                getCodeBtn.setText(R.string.label_get_code)
            } else {
                getCodeBtn.setText(R.string.label_get_new_code)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    /**
     * Builds the form fields for the order. score and validate_code are added only when code is
     * non-null, and the only caller always passes a non-blank code.
     */
    private fun submitOrder(name: String, phone: String, code: String?) {
        // 提交订单
        val params = HashMap<String, String>()
        val dates = UserPrefs.getStayDates()

        params.put("hotel_code", hotel!!.code)
        params.put("start_date", AppUtils.formatDate(dates[1], "yyyy-MM-dd"))
        params.put("end_date", AppUtils.formatDate(dates[2], "yyyy-MM-dd"))
        params.put("room_type", room!!.room_type)
        params.put("amount", amount.toString())
        params.put("contact_name", name)
        params.put("contact_phone", phone)
        params.put("auth_token", if (user != null) user!!.auth_token else "")
        params.put("order_source", AppUtils.getMetaValue(this, "UMENG_CHANNEL"))
        params.put("purpose", purpose)

        // Location fields are sent only when a location was loaded, with empty strings for any
        // part that is null.
        if (location != null) {
            params.put("location_city", location!!.city ?: "")
            params.put("location_area", location!!.area ?: "")
            params.put("location_street", location!!.street ?: "")
        }

        params.put("device_id", UserPrefs.getDeviceId())
        params.put("version", AppUtils.getVersionName(this))
        if (code != null) {
            params.put("score", (sumScore(roomInfo.info) * amount).toString())
            params.put("validate_code", code)
        }

        StringBuilder("order params = ").append(params)

        progressDialog.show()
        // The order request and the contact save run in parallel. The contact save has empty
        // callbacks, so its result and any failure are ignored.
        orderApi.postCreateOrder(params).enqueue(orderCallback)
        val token = UserPrefs.getUserToken()
        userApi.postAddContact(token, name, phone).enqueue(object : Callback<ApiResponse<Any>> {
            override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {}
            override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {}
        })
    }

    /**
     * Handles the reply to the code request. Only an HTTP success whose body has result_code 0
     * starts the countdown; any other outcome re-enables the button with the "get code" label.
     */
    private inner class ValidCodeCallback : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
            getCodeBtn.isEnabled = true
            getCodeBtn.text = getString(R.string.label_get_code)
        }

        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
            progressDialog.dismiss()
            if (response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    toast.show(R.string.warning_get_code_success)
                    startCountdown()
                } else {
                    toast.show(R.string.warning_get_code_failed)
                    getCodeBtn.isEnabled = true
                    getCodeBtn.text = getString(R.string.label_get_code)
                }
            } else {
                toast.show(R.string.label_api_no_response)
                getCodeBtn.isEnabled = true
                getCodeBtn.text = getString(R.string.label_get_code)
            }
        }
    }

    private val validCodeCallback = ValidCodeCallback()

    /**
     * Saves the request time before the first tick, so onResume can work out the remaining seconds
     * after the screen is paused.
     */
    private fun startCountdown() {
        val msg = Message()
        shared.edit().putLong(validTimeKey, System.currentTimeMillis()).commit()
        msg.what = 1
        countdown = waitSeconds
        countdownHandler.sendMessage(msg)
    }

    /**
     * Self-rescheduling ticker that shows countdown and lowers it once per second. Starting from
     * 60 it shows 60 down to 1, and then on the tick where countdown is 0 it enables the button
     * with the "get new code" label. Created with the no-arg Handler, it runs on the thread that
     * builds the activity.
     */
    private val countdownHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                if (countdown == 0) {
                    getCodeBtn.isEnabled = true
                    getCodeBtn.setText(R.string.label_get_new_code)
                } else {
                    getCodeBtn.isEnabled = false
                    getCodeBtn.text = getString(R.string.valid_wait_format, countdown)
                    val msg1 = Message()
                    msg1.what = 1
                    countdown--
                    sendMessageDelayed(msg1, 1000)
                }
            }
        }
    }

    /**
     * Handles the order reply. The order counts as done only when the HTTP call succeeds,
     * result_code is 0 and data is present. Any other response body falls through to a toast of
     * its result text.
     */
    private val orderCallback = object : Callback<ApiResponse<OrderResult>> {
        override fun onResponse(call: Call<ApiResponse<OrderResult>>, response: Response<ApiResponse<OrderResult>>) {
            progressDialog.dismiss()
            if (response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    val result: OrderResult? = response.body()?.data
                    if (result != null) {
                        // After the order is recorded, the user profile is fetched again in the
                        // background so the stored user is updated from the server.
                        UserPrefs.onOrderCreated()
                        val authToken = UserPrefs.getUserToken()
                        userApi.getUserInfo(authToken).enqueue(userInfoCallback)
                        val intent = Intent(this@OrderScoreSubmitActivity, PaySuccessActivity::class.java)
                        intent.putExtra("pay_type", 2)
                        intent.putExtra("order_code", result.order_code)
                        // Passes the same point total shown on screen as the price to the success
                        // screen.
                        intent.putExtra("price", (sumScore(roomInfo.info) * amount).toString())
                        startActivity(intent)
                        // Returning here skips the error toast below.
                        finish()
                        return
                    }
                }
                toast.show(response.body()?.result)
            } else {
                toast.show(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<OrderResult>>, t: Throwable) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }
    }

    /**
     * Saves the refreshed user only when it ends up with an auth token. An empty token in the
     * reply is replaced with the stored one, and the result is merged into the user already saved.
     * Failures are ignored.
     */
    private class UserInfoCallback : Callback<ApiResponse<User>> {
        override fun onResponse(call: Call<ApiResponse<User>>, response: Response<ApiResponse<User>>) {
            if (response.isSuccessful) {
                if (response.body()?.data != null) {
                    var localUser: User? = response.body()?.data
                    val token = UserPrefs.getUserToken()
                    if (token != null && localUser != null && localUser.auth_token.isEmpty()) {
                        localUser.auth_token = token
                    }
                    if (null != localUser && localUser.auth_token.isNotEmpty()) {
                        UserPrefs.saveUser(AppUtils.mergeUser(UserPrefs.getUser(), localUser, 0))
                    }
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<User>>, t: Throwable) {}
    }

    private val userInfoCallback = UserInfoCallback()
}
