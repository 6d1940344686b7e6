/*
 * Collects card details (CVN, expiry month/year, phone, SMS verification code) and submits them to
 * the union API service, either to bind the card or, when an order is passed in, to bind it and
 * pay that order. onCreate reads the intent extras, builds the dialogs and the month/year pickers,
 * and wires the code and submit buttons differently for each of the two modes. A code request goes
 * to sendCodeCallback, which starts a 60-second resend countdown whose start time is kept in
 * SharedPreferences so onResume can restore it. Every request body is built the same way: a map is
 * serialized with Gson, passed through Utils.encodeParams and sent with the DataManager token.
 * Each Retrofit callback closes the progress dialog and reports the outcome through the toast
 * dialog.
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
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView

import com.google.gson.Gson
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UnionAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.HomeInnViewDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.OrderInfo
import com.lorrelix.homeinn.model.PromoInfo
import com.lorrelix.homeinn.util.Utils

import java.util.Calendar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Whether order is null decides the mode for the whole screen: pay mode when an order extra was
 * passed, bind-only mode otherwise.
 */
class UnionBindActivity: BaseActivity() {

    companion object

    /**
     * Card number exactly as passed in; every request strips the spaces with a regex, so "6222
     * 0000 1111" is sent as "622200001111".
     */
    private var card: String? = null
    private var order: OrderInfo? = null
    /**
     * showPrice is what the screen displays and the base that the promo discount is subtracted
     * from, while orderPrice is what pay-mode requests send as "price"; both are 0 when the extra
     * is missing.
     */
    private var showPrice: Int = 0
    private var orderPrice: Int = 0
    private lateinit var gson: Gson
    private lateinit var dataManager: DataManager
    private lateinit var unionApi: UnionAPIService
    private lateinit var inflater: LayoutInflater
    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var toast: HomeInnToastDialog
    private lateinit var datePicker: HomeInnViewDialog
    private lateinit var bindShower: HomeInnViewDialog
    private lateinit var show: View
    private lateinit var shared: SharedPreferences
    /**
     * -1 means no code has been requested by this instance; onResume uses it to choose between the
     * "get code" and "get new code" labels, and the handler counts it down to 0.
     */
    private var countdown = -1

    // Ticks once per second, updating the verification button until the countdown reaches zero
    private var countdownHandler = object: Handler() {
        override fun handleMessage(msg: Message) {
            // Only what == 1 is handled. Each nonzero tick shows the current value, decrements it
            // and posts another message one second later, so the chain keeps itself going.
            // Starting from 3, the button shows 3, 2 and 1, and the next tick finds 0 and
            // re-enables it.
            if (msg.what == 1) {
                if (countdown == 0) {
                    findViewById<TextView>(R.id.union_valid_btn).isEnabled = true
                    findViewById<TextView>(R.id.union_valid_btn).text = getString(R.string.label_get_new_code)
                } else {
                    findViewById<TextView>(R.id.union_valid_btn).isEnabled = false
                    findViewById<TextView>(R.id.union_valid_btn).text = getString(R.string.valid_wait_format, countdown)
                    val msg1 = Message()
                    msg1.what = 1
                    countdown--
                    sendMessageDelayed(msg1, 1000)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        card = intent.getStringExtra("card")
        // The nullable cast gives null when no "order_item" extra was passed, which selects
        // bind-only mode below.
        order = intent.getSerializableExtra("order_item") as OrderInfo?
        showPrice = intent.getIntExtra("show_price", 0)
        orderPrice = intent.getIntExtra("order_price", 0)
        setContentView(R.layout.activity_union_bind)
        gson = Gson()
        dataManager = DataManager(this)
        unionApi = ApiFactory.create(UnionAPIService::class.java, dataManager, true)
        inflater = LayoutInflater.from(this)
        // The date dialog hosts the two pickers; bindShower shows a help image and is dismissed by
        // tapping anywhere on it.
        datePicker = HomeInnViewDialog(this, R.style.AppDialog_White_Bottom).setBottomStyle()
        val dateView = inflater.inflate(R.layout.dialog_date_picker, null, false)
        bindShower = HomeInnViewDialog(this, R.style.AppDialog_Trans)
        show = inflater.inflate(R.layout.dialog_shower, null, false)
        show.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                bindShower.dismiss()
            }
        })
        bindShower.setContentViews(show)
        val calendar = Calendar.getInstance()
        // Calendar.MONTH is zero-based, hence the +1. The year is cut to two digits (2031 becomes
        // 31) to fit the picker's 0..99 range.
        val thisMonth = calendar.get(Calendar.MONTH) + 1
        val monthPicker = dateView.findViewById<View>(R.id.month_pick) as NumberPicker
        monthPicker.maxValue = 12
        monthPicker.minValue = 1
        // Pads single digits so that 3 is shown as "03"; the same format is used when the values
        // are sent.
        monthPicker.setFormatter { String.format("%02d", it) }
        monthPicker.value = thisMonth
        val thisYear = calendar.get(Calendar.YEAR) % 100
        val yearPicker = dateView.findViewById<View>(R.id.year_pick) as NumberPicker
        yearPicker.maxValue = 99
        yearPicker.minValue = 0
        yearPicker.setFormatter { String.format("%02d", it) }
        yearPicker.value = thisYear
        dateView.findViewById<View>(R.id.ok).setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                datePicker.dismiss()
                // Writes "MM/YY" into union_time. The submit handlers only check that this text is
                // not empty and read the actual month and year straight from the pickers.
                findViewById<TextView>(R.id.union_time).text = "${String.format("%02d", monthPicker.value)}" +
                        "/${String.format("%02d", yearPicker.value)}"
            }
        })
        datePicker.setContentViews(dateView)
        progressDialog = HomeInnProgressDialog(this)
        // The progress dialog can be cancelled by the user, so it is not a hard block while a call
        // is in flight.
        progressDialog.cancelable(true)
        toast = HomeInnToastDialog(this)
        // Private preferences store that holds the time of the last code request across activity
        // restarts.
        shared = getSharedPreferences("union", Context.MODE_PRIVATE)
        findViewById<LinearLayout>(R.id.union_data_layout).setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                datePicker.show()
            }
        })
        findViewById<TextView>(R.id.union_card_num).text = card
        if (order != null) {
            changeTitle(R.string.title_unionpay)
            findViewById<LinearLayout>(R.id.union_price_layout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.union_pay_price).text = getString(R.string.price_format, showPrice)
            findViewById<TextView>(R.id.union_valid_btn).setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    val phone = findViewById<EditText>(R.id.union_phone_num).text.toString().trim()
                    val cvn = findViewById<EditText>(R.id.union_cvn_number).text.toString().trim()
                    val date = findViewById<TextView>(R.id.union_time).text.toString().trim()
                    // In pay mode the code request already carries the full card details (price,
                    // number, CVN, phone, expiry, order_code) through postBindPayCode. The button
                    // stays disabled until sendCodeCallback either starts the countdown or
                    // re-enables it.
                    if (cvn != "" && date != "" && phone != "") {
                        val month = String.format("%02d", monthPicker.value)
                        val year = String.format("%02d", yearPicker.value)
                        findViewById<TextView>(R.id.union_valid_btn).isEnabled = false
                        progressDialog.show()
                        val map = HashMap<String, Any?>()
                        map.put("price", orderPrice)
                        map.put("acc_no", card!!.replace(" ".toRegex(), ""))
                        map.put("cvn", cvn)
                        map.put("phone", phone)
                        map.put("month", month)
                        map.put("year", year)
                        map.put("order_code", order!!.order_code)
                        // Same pipeline for every request: map to Gson JSON to Utils.encodeParams,
                        // then sent with the stored token.
                        val json = Utils.encodeParams(gson.toJson(map))
                        val call = unionApi.postBindPayCode(dataManager.getToken(), json)
                        call.enqueue(sendCodeCallback)
                    } else {
                        toast.show(R.string.union_input_warning)
                    }
                }
            })
            findViewById<Button>(R.id.union_pay_btn).setText(R.string.union_bind_and_pay)
            findViewById<Button>(R.id.union_pay_btn).setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    val code = findViewById<EditText>(R.id.union_valid_code_input).text.toString().trim()
                    val phone = findViewById<EditText>(R.id.union_phone_num).text.toString().trim()
                    val cvn = findViewById<EditText>(R.id.union_cvn_number).text.toString().trim()
                    val date = findViewById<TextView>(R.id.union_time).text.toString().trim()
                    // The CVN, phone and date are checked here, but the pay request sends only
                    // price, card number, order_code and verify_code, because the card details
                    // went out with the code request.
                    if (cvn != "" && date != "" && phone != "" && code != "") {
                        progressDialog.show()
                        val map = HashMap<String, Any?>()
                        map.put("price", orderPrice)
                        map.put("acc_no", card!!.replace(" ".toRegex(), ""))
                        map.put("order_code", order!!.order_code)
                        map.put("verify_code", code)
                        val json = Utils.encodeParams(gson.toJson(map))
                        val call = unionApi.postPay(dataManager.getToken(), json)
                        call.enqueue(payCallback)
                    } else {
                        toast.show(R.string.union_pay_warning)
                    }
                }
            })
        } else {
            changeTitle(R.string.title_union_bind)
            findViewById<LinearLayout>(R.id.union_price_layout).visibility = View.GONE
            findViewById<TextView>(R.id.union_valid_btn).setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    val phone = findViewById<EditText>(R.id.union_phone_num).text.toString().trim()
                    // In bind-only mode the code request needs only the phone number and sends
                    // kind = 1 with the card number.
                    if (phone.length > 0) {
                        findViewById<TextView>(R.id.union_valid_btn).isEnabled = false
                        progressDialog.show()
                        val map = HashMap<String, Any?>()
                        map.put("kind", 1)
                        map.put("acc_no", card!!.replace(" ".toRegex(), ""))
                        map.put("phone", phone)
                        val json: String = Utils.encodeParams(gson.toJson(map))
                        val call = unionApi.postSendCode(dataManager.getToken(), json)
                        call.enqueue(sendCodeCallback)
                    } else {
                        toast.show(R.string.warning_need_phone)
                    }
                }
            })
            findViewById<Button>(R.id.union_pay_btn).setText(R.string.union_bind_text)
            findViewById<Button>(R.id.union_pay_btn).setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    val month = String.format("%02d", monthPicker.value)
                    val year = String.format("%02d", yearPicker.value)
                    val cvn = findViewById<EditText>(R.id.union_cvn_number).text.toString().trim()
                    val date = findViewById<TextView>(R.id.union_time).text.toString().trim()
                    val code = findViewById<EditText>(R.id.union_valid_code_input).text.toString().trim()
                    val phone = findViewById<EditText>(R.id.union_phone_num).text.toString().trim()
                    // Binding sends the full card details together with the verification code to
                    // postBind; its result is handled by bindCallback.
                    if (cvn != "" && date != "" && phone != "" && code != "") {
                        progressDialog.show()
                        val map = HashMap<String, Any?>()
                        map.put("acc_no", card!!.replace(" ".toRegex(), ""))
                        map.put("cvn", cvn)
                        map.put("phone", phone)
                        map.put("month", month)
                        map.put("year", year)
                        map.put("verify_code", code)
                        val json = Utils.encodeParams(gson.toJson(map))
                        val call = unionApi.postBind(dataManager.getToken(), json)
                        call.enqueue(bindCallback)
                    } else {
                        toast.show(R.string.union_input_warning)
                    }
                }
            })
        }
        // Both help icons share the single inflated show view and change its image before showing
        // it, so only one help picture is visible at a time.
        findViewById<ImageView>(R.id.union_cvn_tag).setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                (show.findViewById<View>(R.id.union_show_pic) as ImageView).setImageResource(R.drawable.union_cvn_show)
                bindShower.show()
            }
        })
        findViewById<ImageView>(R.id.union_time_tag).setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                (show.findViewById<View>(R.id.union_show_pic) as ImageView).setImageResource(R.drawable.union_time_show)
                bindShower.show()
            }
        })

    }

    // Records when a code was sent and starts the 60-second resend countdown
    private fun loadFestivalProgress() {
        val msg = Message()
        // commit() writes synchronously, so the timestamp is stored before the countdown starts
        // and a later onResume can read it.
        shared.edit().putLong("union_bind_time", System.currentTimeMillis()).commit()
        msg.what = 1
        // Set to 60 before the first message is sent, so the button shows 60 at once.
        countdown = 60
        countdownHandler.sendMessage(msg)
    }

    override fun onResume() {
        super.onResume()
        // With no stored time, getLong returns 0, the elapsed time is huge and the else branch
        // runs. If a code was sent 25 s ago, durationSecond is 25 and the countdown resumes at 35.
        val duration = System.currentTimeMillis() - shared.getLong("union_bind_time", 0)
        val durationSecond = (duration / 1000).toInt()
        if (durationSecond < 60) {
            countdown = 60 - durationSecond
            // Pending ticks are dropped first so that only one countdown chain runs after
            // returning to the screen.
            countdownHandler.removeMessages(1)
            countdownHandler.sendEmptyMessage(1)
        } else {
            findViewById<TextView>(R.id.union_valid_btn).isEnabled = true
            // Still -1 means this instance never sent a code, so the first-time label is shown.
            if (countdown == -1) {
                findViewById<TextView>(R.id.union_valid_btn).setText(R.string.label_get_code)
            } else {
                findViewById<TextView>(R.id.union_valid_btn).setText(R.string.label_get_new_code)
            }
        }
        // In pay mode the promo is fetched again on every resume. Its row stays hidden until a
        // response with a positive amount arrives.
        if (order != null && card != null) {
            progressDialog.show()
            findViewById<LinearLayout>(R.id.union_promo_layout).visibility = View.GONE
            val map = HashMap<String, String>()
            map.put("acc_no", card!!.replace(" ".toRegex(), ""))
            val json = Utils.encodeParams(gson.toJson(map))
            val call = unionApi.getPromo(dataManager.getToken(), json)
            call.enqueue(promoCallback)
        }
    }

    /**
     * Shows the discount and lowers the displayed price; it never changes orderPrice, which is
     * what the pay requests send.
     */
    private val promoCallback = object: Callback<ApiResponse<PromoInfo>> {
        override fun onResponse(call: Call<ApiResponse<PromoInfo>>?, response: Response<ApiResponse<PromoInfo>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0 && response.body()?.data != null) {
                    val promo = response.body()?.data!!
                    // A zero or negative amount leaves the displayed price unchanged.
                    if (promo.amount > 0) {
                        findViewById<LinearLayout>(R.id.union_promo_layout)?.visibility = View.VISIBLE
                        findViewById<TextView>(R.id.union_promo_price)?.text = getString(R.string.union_promo_price_formatter, promo.amount)
                        // Clamped at zero: showPrice 120 with amount 20 gives 100, and showPrice
                        // 80 with amount 100 gives 0.
                        var price = showPrice - promo.amount
                        if (price < 0) {
                            price = 0
                        }
                        findViewById<TextView>(R.id.union_pay_price)?.text = getString(R.string.price_format, price)
                    }
                } else {
                    // A nonzero result_code, or a missing data field, shows the server's result
                    // message.
                    toast.show(response.body()?.result)
                }
            } else {
                // Both an HTTP error and a network failure keep the promo row hidden.
                findViewById<LinearLayout>(R.id.union_promo_layout)?.visibility = View.GONE
            }
        }

        override fun onFailure(call: Call<ApiResponse<PromoInfo>>?, t: Throwable?) {
            progressDialog.dismiss()
            findViewById<LinearLayout>(R.id.union_promo_layout)?.visibility = View.GONE
        }

    }

    /**
     * Shared by both modes' code buttons. Success starts the countdown through
     * loadFestivalProgress; every failure path re-enables the button and resets it to the "get
     * code" label.
     */
    private val sendCodeCallback = object : Callback<ApiResponse<String>> {
        override fun onResponse(call: Call<ApiResponse<String>>?, response: Response<ApiResponse<String>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    toast.show(R.string.warning_get_code_success)
                    loadFestivalProgress()
                } else {
                    toast.show(response.body()?.result)
                    findViewById<TextView>(R.id.union_valid_btn)?.isEnabled = true
                    findViewById<TextView>(R.id.union_valid_btn)?.text = getString(R.string.label_get_code)
                }
            } else {
                toast.show(R.string.label_api_no_response)
                findViewById<TextView>(R.id.union_valid_btn)?.isEnabled = true
                findViewById<TextView>(R.id.union_valid_btn)?.text = getString(R.string.label_get_code)
            }
        }
        override fun onFailure(call: Call<ApiResponse<String>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
            findViewById<TextView>(R.id.union_valid_btn)?.isEnabled = true
            findViewById<TextView>(R.id.union_valid_btn)?.text = getString(R.string.label_get_code)
        }
    }

    private val bindCallback = object: Callback<ApiResponse<String>> {
        override fun onResponse(call: Call<ApiResponse<String>>?, response: Response<ApiResponse<String>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    // The block passed to toast.show runs after the toast. Here it returns
                    // RESULT_OK with redirect_type 213 to the caller and closes the screen.
                    toast.show(response.body()?.result) {
                        setResult(Activity.RESULT_OK,
                            Intent().putExtra("redirect_type", 213))
                        finish()
                    }
                } else {
                    // A server-side rejection only shows the message, so the user can correct the
                    // input and submit again.
                    toast.show(response.body()?.result)
                }
            } else {
                toast.show(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<String>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }
    }

    /**
     * On success, the data field of the response is forwarded as "price" to PaySuccessActivity
     * together with the order code. This activity is not finished here, so it stays on the back
     * stack.
     */
    private val payCallback = object: Callback<ApiResponse<String>> {
        override fun onResponse(call: Call<ApiResponse<String>>?, response: Response<ApiResponse<String>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    val redirect = HashMap<String, String>()
                    redirect.put("redirect_type", "union")
                    // Read before the toast is shown so the toast's block receives the value from
                    // this response.
                    val price = response.body()?.data
                    toast.show(response.body()?.result) {
                        val intent = Intent(this@UnionBindActivity, PaySuccessActivity::class.java)
                        intent.putExtra("order_code", order!!.order_code)
                        intent.putExtra("price", price)
                        startActivity(intent)
                    }
                } else {
                    toast.show(response.body()?.result)
                }
            } else {
                toast.show(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<String>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }
    }
}
