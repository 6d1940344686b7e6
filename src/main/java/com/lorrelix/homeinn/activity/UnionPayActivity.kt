/*
 * Lets the user pick one of their saved bank cards, ask for a verification code for it, and pay an
 * order with that code. The cards, the order and both prices come from the launching Intent, and
 * onCreate builds a bottom dialog that lists the cards through SelectionAdapter. Picking a card,
 * or resuming the screen in pay mode, asks the server for a discount on the chosen card, and
 * PromoCallback shows it. A successful send-code reply starts a countdown that is saved in shared
 * preferences, so onResume can rebuild the remaining wait after the user leaves the screen. Each
 * request turns a map into JSON, passes it through Utils.encrypt and sends it with the user token,
 * and three reused callback objects reset the progress dialog and buttons.
 */
package com.lorrelix.homeinn.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import com.google.gson.Gson
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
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
import com.lorrelix.homeinn.model.UnionCardInfo
import com.lorrelix.homeinn.model.UnionInfo
import com.lorrelix.homeinn.util.Utils
import kotlinx.android.synthetic.main.activity_union_pay.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 银联支付校验码界面
 */

class UnionPayActivity : BaseActivity() {

    @JvmField
    var _nbs_trace: NBSTraceUnit? = null

    /**
     * The lateinit fields below are only set in onCreate after the card check passes, so they stay
     * unset when the activity closes early.
     */
    private lateinit var unionApi: UnionAPIService
    private lateinit var gson: Gson
    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var toast: HomeInnToastDialog

    private lateinit var cardSelDialog: HomeInnViewDialog
    private lateinit var selAdapter: SelectionAdapter
    private lateinit var sharedPrefs: SharedPreferences

    private lateinit var inflater: LayoutInflater
    private lateinit var dataManager: DataManager

    /**
     * Cards taken from the "union_info" extra; onCreate closes the screen unless there is at least
     * one, so index 0 is always valid afterwards.
     */
    private var bankCards: Array<UnionCardInfo>? = null
    private var order: OrderInfo? = null
    /**
     * Position in bankCards of the chosen card, shared by the labels, the adapter's selection tag
     * and every request; it starts at the first card.
     */
    private var selectedIndex = 0
    /**
     * Base price for display and discounts; orderPrice is the amount sent with the send-code and
     * pay requests, and both fall back to 0 when the extra is missing.
     */
    private var showPrice = 0
    private var orderPrice = 0

    /**
     * Seconds left before a new code may be requested; -1 means no countdown has run in this
     * instance, which onResume uses to pick the button label.
     */
    private var countdown = -1
    /**
     * Created with the activity, so the handler runs on the looper of the thread that builds it,
     * the main thread.
     */
    private val countdownHandler = CountdownHandler()

    companion object {
        // Key for the time in milliseconds when a code was last sent, kept across activity
        // instances.
        private var timeKey = "union_pay_time"
        private var countdownSeconds = 60
    }

    /**
     * Closes right away when no card was passed; otherwise sets up the views, the card dialog and
     * the three button handlers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        var unionInfo = intent.getSerializableExtra("union_info") as UnionInfo?
        order = intent.getSerializableExtra("order_item") as OrderInfo?
        sharedPrefs = getSharedPreferences("union", Context.MODE_PRIVATE)
        showPrice = intent.getIntExtra("show_price", 0)
        orderPrice = intent.getIntExtra("order_price", 0)
        // Returns before setContentView, so no view or lateinit field below is touched when there
        // is nothing to pay with.
        if (unionInfo == null || unionInfo.uns.isEmpty()) {
            onBackPressed()
            NBSAppInstrumentation.activityCreateEndIns()
            return
        }
        bankCards = unionInfo.uns
        setContentView(R.layout.activity_union_pay)
        gson = Gson()
        dataManager = DataManager(this)
        unionApi = ApiFactory.create(UnionAPIService::class.java, dataManager, true)
        progressDialog = HomeInnProgressDialog(this)
        progressDialog.cancelable(true)
        toast = HomeInnToastDialog(this)
        inflater = LayoutInflater.from(this)
        // Bottom-styled dialog whose content is the card list inflated from dialog_union_sel.
        cardSelDialog = HomeInnViewDialog(this, R.style.AppDialog_White_Bottom).setBottomStyle()
        var selView = inflater.inflate(R.layout.dialog_union_sel, null, false)
        selAdapter = SelectionAdapter()
        // Opens UnionVerifyActivity with the same prices and order, to add a card; this screen
        // stays below it.
        selView.findViewById<View>(R.id.union_new_card).setOnClickListener {
            val intent = Intent(this@UnionPayActivity, UnionVerifyActivity::class.java)
            intent.putExtra("show_price", showPrice)
            intent.putExtra("order_price", orderPrice)
            val bundle = Bundle()
            bundle.putSerializable("order_item", order)
            intent.putExtras(bundle)
            startActivity(intent)
        }
        selView.findViewById<View>(R.id.btn_cancel).setOnClickListener { cardSelDialog.dismiss() }
        (selView.findViewById<View>(R.id.sel_list) as ListView).adapter = selAdapter
        (selView.findViewById<View>(R.id.sel_list) as ListView).setOnItemClickListener { _, _, i, _ ->
            selectedIndex = i
            // Redraws the list so the selection tag moves to the card just tapped.
            selAdapter.notifyDataSetChanged()
            union_bank_name.text = bankCards!![selectedIndex].bankName
            union_card_num.text = bankCards!![selectedIndex].bankNo
            union_phone_num.text = bankCards!![selectedIndex].phone
            cardSelDialog.dismiss()
            //获取优惠
            progressDialog.show()
            // Hides the old card's discount before asking for the new one, so a stale amount is
            // never shown while the request runs.
            union_promo_layout.visibility = View.GONE
            val map = HashMap<String, Any>()
            map["acc_no"] = bankCards!![selectedIndex].bankNo
            val data = Utils.encrypt(gson.toJson(map))
            unionApi.getPromo(dataManager.userToken(), data).enqueue(promoCallback)
        }
        cardSelDialog.setContentViews(selView)

        // With an order the screen works in pay mode and shows the price; without one it is titled
        // for binding a card and the price row is hidden.
        if (order != null) {
            changeTitle(R.string.title_unionpay)
            union_price_layout.visibility = View.VISIBLE
            union_pay_price.text = getString(R.string.price_format, showPrice)
        } else {
            changeTitle(R.string.title_union_bind)
            union_price_layout.visibility = View.GONE
        }

        // Shows the first card until the user picks another.
        union_bank_name.text = bankCards!![selectedIndex].bankName
        union_card_num.text = bankCards!![selectedIndex].bankNo
        union_phone_num.text = bankCards!![selectedIndex].phone
        union_next_btn.text = getString(R.string.label_pay_now)

        union_next_btn.setOnClickListener {
            // Drops leading and trailing characters up to space; if nothing is left, only a toast
            // is shown and nothing is sent.
            if (union_valid_code_input.text.toString().trim { it <= ' ' }.isNotEmpty()) {
                progressDialog.show()
                val map = HashMap<String, Any?>()
                map["price"] = orderPrice
                map["acc_no"] = bankCards!![selectedIndex].bankNo
                map["order_code"] = order!!.order_code
                map["verify_code"] = union_valid_code_input.text.toString().trim { it <= ' ' }
                map["client_info"] = "android"
                val data = Utils.encrypt(gson.toJson(map))
                // PayCallback handles the reply and closes the progress dialog.
                unionApi.postPay(dataManager.userToken(), data).enqueue(payCallback)
            } else {
                toast.show(R.string.label_need_verify_code)
            }
        }
        union_bank_layout.setOnClickListener {
            cardSelDialog.show()
        }
        union_valid_btn.setOnClickListener {
            // Disabled before the request so another tap cannot send a second one;
            // SendCodeCallback enables it again on error, or the countdown keeps it off.
            union_valid_btn.isEnabled = false
            progressDialog.show()
            val map = HashMap<String, Any?>()
            map["kind"] = 0
            map["acc_no"] = bankCards!![selectedIndex].bankNo
            map["price"] = orderPrice
            map["order_code"] = order!!.order_code
            val data = Utils.encrypt(gson.toJson(map))
            unionApi.postSendCode(dataManager.userToken(), data).enqueue(sendCodeCallback)
        }
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Saves the send time, sets countdown to 60 and posts the first tick at once; commit writes
     * the preference synchronously.
     */
    private fun startCountdown() {
        val message = Message()
        sharedPrefs.edit().putLong(timeKey, System.currentTimeMillis()).commit()
        message.what = 1
        countdown = countdownSeconds
        countdownHandler.sendMessage(message)
    }

    /**
     * Each message with what 1 shows the seconds left and posts the next one a second later with
     * countdown one lower, until at 0 it enables the button. From 60 the label reads 60, 59 and so
     * on down to 1, and the button returns about 60 seconds after the code was sent.
     */
    private inner class CountdownHandler : Handler() {

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                if (countdown == 0) {
                    union_valid_btn.isEnabled = true
                    union_valid_btn.text = getString(R.string.label_get_new_code)
                } else {
                    union_valid_btn.isEnabled = false
                    union_valid_btn.text = getString(R.string.valid_wait_format, countdown)
                    val message = Message()
                    message.what = 1
                    countdown -= 1
                    sendMessageDelayed(message, 1000)
                }
            }

        }
    }

    /**
     * Rebuilds the countdown from the saved send time. If a code was sent 20 seconds ago, wait is
     * 20 and countdown becomes 40; with no saved time lastTime is 0, so wait is large and the
     * button is enabled.
     */
    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        val time = System.currentTimeMillis()
        val lastTime = sharedPrefs.getLong(timeKey, 0)
        val wait = ((time - lastTime) / 1000).toInt()
        if (wait < 60) {
            countdown = countdownSeconds - wait
            // Removes any pending tick first, so a chain left over from before does not run
            // alongside the new one and count twice as fast.
            countdownHandler.removeMessages(1)
            countdownHandler.sendEmptyMessage(1)
        } else {
            union_valid_btn.isEnabled = true
            if (countdown == -1) {
                union_valid_btn.text = getString(R.string.label_get_code)
            } else {
                union_valid_btn.text = getString(R.string.label_get_new_code)
            }

        }
        // Refreshes the discount every time the screen resumes in pay mode, which includes the
        // first showing and returning from another screen.
        if (order != null) {
            //订单支付模式，获取当前优惠
            if (bankCards!!.isNotEmpty()) {
                progressDialog.show()
                union_promo_layout.visibility = View.GONE
                val map = HashMap<String, Any>()
                map["acc_no"] = bankCards!![selectedIndex].bankNo
                val data = Utils.encrypt(gson.toJson(map))
                unionApi.getPromo(dataManager.userToken(), data).enqueue(promoCallback)
            }
        }
        NBSAppInstrumentation.activityResumeEndIns()
    }

    private inner class SelectionAdapter : BaseAdapter() {

        /**
         * Reuses convertView when given and marks the row at selectedIndex as selected.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView
                    ?: inflater.inflate(R.layout.item_union_sel, null, false)
            val item = bankCards!![position]
            (view.findViewById<View>(R.id.sel_bank_name) as TextView).text = item.bankName
            (view.findViewById<View>(R.id.sel_bank_card) as TextView).text = item.bankNo
            view.findViewById<View>(R.id.union_sel_tag).isSelected = position == selectedIndex
            return view
        }

        /**
         * Reports 0 rows while bankCards is null.
         */
        override fun getCount(): Int {
            return bankCards?.size ?: 0
        }

        override fun getItem(position: Int): Any? {
            return bankCards?.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
    }

    /**
     * The check covers the early return in onCreate; toast is set right after progressDialog, so
     * both are set whenever progressDialog is.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::progressDialog.isInitialized) {
            progressDialog.dismiss()
            toast.dismiss()
        }
    }

    /**
     * One callback instance is reused for every send-code request.
     */
    private val sendCodeCallback = SendCodeCallback()

    /**
     * result_code 0 starts the countdown; any other code, a failed HTTP status or a network error
     * shows a message and gives back the "get code" button.
     */
    private inner class SendCodeCallback : Callback<ApiResponse<String>> {
        override fun onResponse(call: Call<ApiResponse<String>>?, response: Response<ApiResponse<String>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                if (response.body() != null && response.body()!!.result_code == 0) {
                    toast.show(R.string.warning_get_code_success)
                    startCountdown()
                } else {
                    // Shows the server's result text, which may be null when the body is missing.
                    toast.show(response.body()?.result)
                    union_valid_btn.isEnabled = true
                    union_valid_btn.text = getString(R.string.label_get_code)
                }
            } else {
                toast.show(R.string.label_api_no_response)
                union_valid_btn.isEnabled = true
                union_valid_btn.text = getString(R.string.label_get_code)
            }
        }

        override fun onFailure(call: Call<ApiResponse<String>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
            union_valid_btn.isEnabled = true
            union_valid_btn.text = getString(R.string.label_get_code)
        }

    }

    /**
     * One callback instance serves both the card-change and the onResume discount requests.
     */
    private val promoCallback = PromoCallback()

    /**
     * Every path closes the progress dialog; an error code from the server only shows its message,
     * while a failed HTTP status or a network error hides the discount row.
     */
    private inner class PromoCallback : Callback<ApiResponse<PromoInfo>> {
        override fun onResponse(call: Call<ApiResponse<PromoInfo>>?, response: Response<ApiResponse<PromoInfo>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                val data = response.body()?.data
                if (response.body() != null && response.body()!!.result_code == 0 && data != null) {
                    // The discount always applies to showPrice, not to the price already on
                    // screen, so changing cards never stacks discounts. For example, 100 with a
                    // discount of 30 shows 70, and a discount of 150 is clamped to 0. With an
                    // amount of 0 or less the full showPrice is shown.
                    if (data.amount > 0) {
                        // The safe calls cover view lookups that can return null.
                        union_promo_layout?.visibility = View.VISIBLE
                        union_promo_price?.text = getString(R.string.union_promo_price_formatter, data.amount)
                        var price = showPrice - data.amount
                        if (price < 0) {
                            price = 0
                        }
                        union_pay_price.text = getString(R.string.price_format, price)
                    } else {
                        union_pay_price.text = getString(R.string.price_format, showPrice)
                    }
                } else {
                    toast.show(response.body()?.result)
                }
            } else {
                union_promo_layout?.visibility = View.GONE
            }
        }

        override fun onFailure(call: Call<ApiResponse<PromoInfo>>?, t: Throwable?) {
            progressDialog.dismiss()
            union_promo_layout?.visibility = View.GONE
        }
    }

    private val payCallback = PayCallback()

    /**
     * result_code 0 shows the server message, and only when that toast's action runs does it open
     * PaySuccessActivity with the order code and the reply's data as price; every other outcome
     * lets the user ask for a new code.
     */
    private inner class PayCallback : Callback<ApiResponse<String>> {
        override fun onResponse(call: Call<ApiResponse<String>>?, response: Response<ApiResponse<String>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                if (response.body() != null && response.body()!!.result_code == 0) {
                    HashMap<String, String>().put("redirect_type", "union")
                    //订单支付
                    val price = response.body()?.data
                    toast.show(response.body()?.result) {
                        val intent = Intent(this@UnionPayActivity, PaySuccessActivity::class.java).apply {
                            putExtra("order_code", order!!.order_code)
                            putExtra("price", price)
                        }
                        startActivity(intent)
                    }
                } else {
                    toast.show(response.body()?.result)
                    union_valid_btn?.isEnabled = true
                    union_valid_btn?.text = getString(R.string.label_get_code)
                }
            } else {
                toast.show(R.string.label_api_no_response)
                union_valid_btn?.isEnabled = true
                union_valid_btn?.text = getString(R.string.label_get_code)
            }
        }

        override fun onFailure(call: Call<ApiResponse<String>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
            union_valid_btn?.isEnabled = true
            union_valid_btn?.text = getString(R.string.label_get_code)
        }
    }

    /**
     * This and the lifecycle overrides below only wrap the superclass call with tracing calls.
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

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }
}
