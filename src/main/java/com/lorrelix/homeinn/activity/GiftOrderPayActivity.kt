/*
 * Shows a gift card order fetched by its order number, lets the user pay for it through Alipay,
 * and then opens the success screen. onCreate reads the order number and calls loadData. Its
 * callback stores the order and runs loadFestivalProgress, which fills in the views and wires up
 * the pay button. A pay tap requests payment parameters, hands them to PayHelper, and gets the
 * outcome back through payHandler. A successful payment refreshes the saved user info and then
 * moves to GiftCardSuccessActivity, while the lifecycle overrides wrap their super calls in
 * tracing hooks.
 */
package com.lorrelix.homeinn.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.alipay.PayHelper
import com.alipay.Result
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.PriceDetailDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.ApiResponse.GiftCardPay
import com.lorrelix.homeinn.model.ApiResponse.GiftCardShowOrder
import com.lorrelix.homeinn.model.GiftCardOrder
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.util.Utils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GiftOrderPayActivity : BaseActivity() {

    private lateinit var userApi: UserAPIService
    private lateinit var orderApi: OrderAPIService
    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var toast: HomeInnToastDialog
    private lateinit var dataManager: DataManager
    private lateinit var priceDetailDialog: PriceDetailDialog

    /**
     * Set once in onCreate from the "order_no" extra. The same value goes to the show-order
     * request, the pay request and the success screen.
     */
    private var orderNo = ""
    private var payPrice: Int = 0
    /**
     * Comes from the "new_order" extra and defaults to false. When true, onBackPressed reopens
     * GiftCardActivity before closing this screen.
     */
    private var newOrder = false
    /**
     * Starts true, so the pay button is enabled the first time the order is bound. Only the
     * tip_btn click toggles it, and the button's enabled state always follows it.
     */
    private var tipChecked = true

    /**
     * Assigned only in the success branch of orderCallback. loadFestivalProgress, the pay click
     * and userInfoCallback all read it, and none can run earlier because the pay listener is
     * attached only after this assignment.
     */
    private lateinit var order: GiftCardOrder

    /**
     * Handles three outcomes. An HTTP success with result_code 0 and non-null data shows the
     * content. An HTTP success with any other code or null data hides the content and shows the
     * server's result text. An HTTP error or a network failure shows the generic server error.
     */
    private val orderCallback = object : Callback<ApiResponse<GiftCardShowOrder>> {
        override fun onResponse(call: Call<ApiResponse<GiftCardShowOrder>>, response: Response<ApiResponse<GiftCardShowOrder>>) {
            if (response != null && response.isSuccessful) {
                // The double-bang operators throw if a successful response arrives with an empty
                // body.
                if (response.body()!!.result_code == 0 && response.body()!!.data != null) {
                    showStatus(STATUS_DONE)
                    findViewById<LinearLayout>(R.id.main_content)?.visibility = View.VISIBLE
                    // The order is stored before loadFestivalProgress because that method reads it
                    // straight away.
                    order = response.body()!!.data!!.order
                    loadFestivalProgress()
                    return
                }
                findViewById<LinearLayout>(R.id.main_content)?.visibility = View.GONE
                showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, response.body()?.result, 0)
            } else {
                findViewById<LinearLayout>(R.id.main_content)?.visibility = View.GONE
                showStatus(STATUS_ERROR_SERVER)
            }
        }

        override fun onFailure(call: Call<ApiResponse<GiftCardShowOrder>>, t: Throwable) {
            findViewById<LinearLayout>(R.id.main_content)?.visibility = View.GONE
            showStatus(STATUS_ERROR_SERVER)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gift_pay)
        dataManager = DataManager(this)
        progressDialog = HomeInnProgressDialog(this)
        priceDetailDialog = PriceDetailDialog(this)
        toast = HomeInnToastDialog(this)
        progressDialog.cancelable(true)

        val manager = DataManager(this)
        userApi = ApiFactory.create(UserAPIService::class.java, manager, true)
        orderApi = ApiFactory.create(OrderAPIService::class.java, manager, true)

        // newOrder is read before the empty check because onBackPressed, which that branch calls,
        // depends on it.
        val tmpOrderNo = intent.getStringExtra("order_no")
        newOrder = intent.getBooleanExtra("new_order", false)
        // A null or empty order number leaves the screen at once, and the return skips loadData so
        // no request goes out without a number.
        if (tmpOrderNo.isNullOrEmpty()) {
            onBackPressed()
            NBSAppInstrumentation.activityCreateEndIns()
            return
        } else {
            orderNo = tmpOrderNo
        }
        findViewById<TextView>(R.id.text_tip).text = Utils.parseText(getString(R.string.gift_card_tip))
        loadData()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Binds the loaded order to the views and attaches the click listeners. It runs after every
     * successful load, and setOnClickListener replaces each listener, so a reload does not stack
     * them.
     */
    private fun loadFestivalProgress() {
        // For example, value 100 and num 2 display as "100元" and "2张".
        findViewById<TextView>(R.id.order_value_text).text = "${order.value}元"
        findViewById<TextView>(R.id.order_amount_text).text = "${order.num}张"
        // When the invoice is null or empty, the invoice row, its shadow and the order tips are
        // hidden together. Otherwise all three are shown along with the invoice text.
        if (order.invoice.isNullOrEmpty()) {
            findViewById<LinearLayout>(R.id.layout_invoice).visibility = View.GONE
            findViewById<View>(R.id.view_shadow).visibility = View.GONE
            findViewById<TextView>(R.id.order_tips).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.layout_invoice).visibility = View.VISIBLE
            findViewById<View>(R.id.view_shadow).visibility = View.VISIBLE
            findViewById<TextView>(R.id.order_tips).visibility = View.VISIBLE
            findViewById<TextView>(R.id.invoice_text).text = order.invoice
        }
        findViewById<TextView>(R.id.price_text).text = "${order.total_amt}元"
        findViewById<TextView>(R.id.order_price_text).text = "${order.total_amt}元"

        findViewById<Button>(R.id.commit_order_btn).text = getString(R.string.label_pay_now)

        // Reapplies the current tipChecked rather than true, so a reload keeps the user's toggle.
        findViewById<Button>(R.id.commit_order_btn).isEnabled = tipChecked
        findViewById<ImageView>(R.id.tip_btn).isSelected = tipChecked

        findViewById<ImageView>(R.id.tip_btn).setOnClickListener {
            tipChecked = !tipChecked
            findViewById<Button>(R.id.commit_order_btn).isEnabled = tipChecked
            findViewById<ImageView>(R.id.tip_btn).isSelected = tipChecked
        }

        findViewById<TextView>(R.id.price_detail_tag).visibility = View.GONE

        findViewById<Button>(R.id.commit_order_btn).setOnClickListener {
            // The pay request is sent only when Alipay is installed. Otherwise just a warning
            // toast appears.
            if (Utils.isAlipayInstalled(this@GiftOrderPayActivity)) {
                progressDialog.show()
                // The amount sent is the loaded order's total_amt. The progress dialog stays up
                // until payCallback dismisses it.
                userApi.giftcardPay(dataManager.authToken, orderNo, order.total_amt).enqueue(payCallback)
            } else {
                toast.show(R.string.warning_install_alipay)
            }
        }

        findViewById<TextView>(R.id.text_tip).setOnClickListener {
            val web = Intent(this, WebViewActivity::class.java)
            web.putExtra("web_title", getString(R.string.label_gift_card_dec))
            web.putExtra("url_data", "${ApiFactory.baseUrl()}/api/v4/static_pages/gift_card")
            web.putExtra("show_more", false)
            startActivity(web)
        }
    }

    /**
     * Shows the progress state and hides the content before fetching, so stale content stays
     * hidden during a reload. onCreate calls it after the order number is set.
     */
    override fun loadData() {
        showStatus(STATUS_PROGRESS)
        findViewById<LinearLayout>(R.id.main_content)?.visibility = View.GONE
        orderApi.getGiftCardShowOrder(dataManager.authToken, orderNo).enqueue(orderCallback)
    }

    /**
     * Dismisses the progress dialog first on every path, including failure.
     */
    private val payCallback = object : Callback<ApiResponse<GiftCardPay>> {
        override fun onFailure(call: Call<ApiResponse<GiftCardPay>>, t: Throwable) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<GiftCardPay>>, response: Response<ApiResponse<GiftCardPay>>) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    // The result field holds the parameters passed to PayHelper. A missing data
                    // object ends the flow with the no-response toast before any payment starts.
                    val params = response.body()?.result
                    val data = response.body()?.data ?: run {
                        toast.show(R.string.label_api_no_response)
                        return
                    }
                    payPrice = data.price.toInt()
                    // The payment outcome arrives later as a Message on payHandler, not as a
                    // return value.
                    PayHelper.pay(this@GiftOrderPayActivity, params, payHandler)
                } else {
                    toast.show(response.body()?.result)
                }
            } else {
                toast.show(R.string.label_api_no_response)
            }
        }
    }

    /**
     * Messages whose what is 1 are parsed as a payment result and always return early. Any other
     * what value, or an exception such as obj not being a String, falls through to the final
     * toast. If the cast itself fails, that toast shows the default text in tResult.
     */
    private val payHandler = @SuppressLint("HandlerLeak")
    object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            var tResult = "支付失败"
            try {
                tResult = msg.obj as String
                if (msg.what == 1) {
                    val result = Result(tResult)
                    val statusCode = result.resultStatus
                    val statusMessage = result.resultByStatus
                    // either the status text or code 9000 marks a successful payment
                    if (statusMessage == "支付成功" || statusCode == "9000") {
                        // The block passed to the toast starts the user-info refresh, which is the
                        // only route from here to the success screen.
                        toast.show("支付成功") {
                            userApi.getUserInfo(dataManager.authToken).enqueue(userInfoCallback)
                        }
                    } else if (!statusMessage.isNullOrEmpty()) {
                        toast.show(statusMessage)
                    }
                    return
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            toast.show(tResult)
        }
    }

    /**
     * Both paths open GiftCardSuccessActivity and finish this screen, so the user-info refresh
     * never blocks the move to the success page.
     */
    private val userInfoCallback = object : Callback<ApiResponse<UserInfo>> {
        override fun onResponse(call: Call<ApiResponse<UserInfo>>, response: Response<ApiResponse<UserInfo>>) {
            if (response != null && response.isSuccessful && response.body()?.data != null) {
                var userInfo = response.body()?.data
                var authToken = dataManager.authToken
                // If the refreshed info has an empty token, the locally stored token is copied
                // into it so the merged record keeps a usable token.
                if (userInfo != null && authToken != null && userInfo.auth_token.isEmpty()) {
                    userInfo.auth_token = authToken
                }
                if (userInfo != null && userInfo.auth_token.isNotEmpty()) {
                    var savedUserInfo = dataManager.savedUserInfo
                    // The fetched info is merged into the saved record rather than replacing it.
                    savedUserInfo = Utils.mergeUserInfo(savedUserInfo, userInfo, 0)
                    dataManager.saveUserInfo(savedUserInfo)
                }
            }
            val next = Intent(this@GiftOrderPayActivity, GiftCardSuccessActivity::class.java)
            next.putExtra("price", order.total_amt)
            next.putExtra("order_no", orderNo)
            startActivity(next)
            this@GiftOrderPayActivity.finish()
        }

        override fun onFailure(call: Call<ApiResponse<UserInfo>>, t: Throwable) {
            val next = Intent(this@GiftOrderPayActivity, GiftCardSuccessActivity::class.java)
            next.putExtra("price", order.total_amt)
            next.putExtra("order_no", orderNo)
            startActivity(next)
            this@GiftOrderPayActivity.finish()
        }
    }

    /**
     * toast and progressDialog are assigned in onCreate before its early return, so they are
     * initialised here even when the order number was missing.
     */
    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
        progressDialog.dismiss()
    }

    override fun onBackPressed() {
        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing GiftCardActivity.
        // super.onBackPressed then closes this screen.
        if (newOrder) {
            val intent = Intent(this, GiftCardActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
        super.onBackPressed()
    }

    /**
     * Each of these overrides only records tracing events around the unchanged super call.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name)
        super.onStop()
    }

}
