/*
 * Pays an order from the user's wallet. The order comes from the launching intent, and the screen
 * shows the user's name, certificate code, balance and pending amount. Tapping confirm with a
 * password posts the payment. A success result chains a user-info refresh, and when that ends,
 * whether it succeeded or failed, a success message opens PaySuccessActivity. The progress dialog
 * stays up across both network calls and is dismissed by whichever callback ends the chain. The
 * fields order, price and the lateinit API and dialog objects are shared state that onCreate must
 * set before bindPaymentView and the callbacks use them.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.growingio.android.sdk.autoburry.VdsAgent
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.OrderInfo
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WalletPayActivity : BaseActivity() {
    @JvmField
    var _nbs_trace: NBSTraceUnit? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)

        // The data manager, progress dialog and toast are created before the order check because
        // onDestroy dismisses both dialogs even on the early-exit path; reading a lateinit field
        // that was never set would throw.
        dataManager = DataManager(this)
        progressDialog = HomeInnProgressDialog(this)
        toast = HomeInnToastDialog(this)
        // A missing extra gives null and reaches the error branch. An extra of another type makes
        // the nullable cast throw.
        val temp = intent.getSerializableExtra("order_item") as OrderInfo?
        if (temp == null) {
            // Exits without setting the layout or the API services; the toast's completion
            // callback finishes the activity.
            toast.show("订单信息错误") { finish() }
            NBSAppInstrumentation.activityCreateEndIns()
            return
        }
        order = temp
        setContentView(R.layout.activity_homeinn_pay)

        orderApi = ApiFactory.create(OrderAPIService::class.java, dataManager, true)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager, true)
        bindPaymentView()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    override fun onDestroy() {
        super.onDestroy()

        progressDialog.dismiss()
        toast.dismiss()
    }

    /**
     * Fills the payment views from the stored user info, which may be null. The name then falls
     * back to an empty string and the balance to "0".
     */
    private fun bindPaymentView() {
        val userInfo = dataManager.userInfo()
        findViewById<TextView>(R.id.payment_user_name).text = userInfo?.name ?: ""
        // isNullOrEmpty covers both a null user and a null or empty ctf_code, so either case shows
        // the gray prompt instead of a masked code.
        if (userInfo?.ctf_code.isNullOrEmpty()) {
            findViewById<TextView>(R.id.payment_user_ctf).text = getString(R.string.label_complete_user_code)
            findViewById<TextView>(R.id.payment_user_ctf).setTextColor(ResourcesCompat.getColor(resources, R.color.gray_text_color, theme))
        } else {
            findViewById<TextView>(R.id.payment_user_ctf).text = Utils.shadeString(3, 15, userInfo?.ctf_code ?: "")
            findViewById<TextView>(R.id.payment_user_ctf).setTextColor(ResourcesCompat.getColor(resources, R.color.origin_text_color, theme))
        }

        findViewById<TextView>(R.id.payment_user_balance).text = getString(R.string.price_format, userInfo?.new_balance ?: "0")
        // The order is non-null here because onCreate returns before this call when the extra is
        // missing. price is the amount later sent to the server and passed on to
        // PaySuccessActivity.
        price = order!!.pay_info.pending_pay

        findViewById<TextView>(R.id.payment_pay_price).text = getString(R.string.price_format_d, price)
        findViewById<Button>(R.id.payment_confirm_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                val passwordEditor = findViewById<EditText>(R.id.payment_password)
                // The password is read at click time. If it is empty, only a warning is shown and
                // no request is made.
                val password = passwordEditor.text.toString()
                if (password.isEmpty()) {
                    toast.show(R.string.warning_need_wallet_password)
                } else {
                    // This dialog is dismissed only in payCallback's failure paths or in
                    // userInfoCallback, so it covers both chained requests.
                    progressDialog.show()
                    // The auth token falls back to an empty string when no user info is stored.
                    orderApi.postHomeinnPay(order!!.order_code, order!!.hotel_code, price,
                            password, userInfo?.auth_token ?: "")
                            .enqueue(payCallback)
                }
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        // The listener always returns false, so the EditText still takes focus and opens the
        // keyboard on touch.
        findViewById<EditText>(R.id.payment_password).setOnTouchListener(PasswordTouchListener)
        findViewById<TextView>(R.id.txt_call).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                // ACTION_DIAL only pre-fills the dialer, so no call permission is needed.
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550100"));
                startActivity(intent);
                NBSActionInstrumentation.onClickEventExit()
            }
        })
    }

    /**
     * Runs only after a payment with result_code 0, to refresh the stored user record (for example
     * its balance). If the response has no auth_token but DataManager holds one, that token is
     * copied in. The merged record is saved only when a token is present.
     */
    private val userInfoCallback = object : Callback<ApiResponse<UserInfo>> {
        override fun onResponse(call: Call<ApiResponse<UserInfo>>?, response: Response<ApiResponse<UserInfo>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {

                if (response.body()?.result_code == 0 && response.body()?.data != null) {
                    val data = response.body()?.data
                    val api = dataManager.token()
                    if (data != null && api.isNotEmpty() && data.auth_token.isEmpty()) {
                        data.auth_token = api
                    }

                    if (data != null && data.auth_token.isNotEmpty()) {
                        val manage = dataManager.userInfo()
                        val result = Utils.mergeUserInfo(manage, data, 0)
                        dataManager.saveUserInfo(result)
                    }
                }
            }

            // Payment already succeeded before this call. The success message and navigation
            // therefore run whether or not the refresh was usable. The price travels as a String
            // extra.
            toast.show("支付成功") {
                val intent = Intent(this@WalletPayActivity, PaySuccessActivity::class.java)
                intent.putExtra("order_code", order!!.order_code)
                intent.putExtra("price", price.toString())
                startActivity(intent)
                finish()
            }
        }

        // A failed refresh still reports the payment as successful and navigates the same way.
        override fun onFailure(call: Call<ApiResponse<UserInfo>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.show("支付成功") {
                // Redirect parameters are built here but not passed on
                HashMap<String, String>().put("redirect_type", "")
                val intent = Intent(this@WalletPayActivity, PaySuccessActivity::class.java)
                intent.putExtra("order_code", order!!.order_code)
                intent.putExtra("price", price.toString())
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Success needs a response, an HTTP 2xx status and result_code 0. In that case the dialog is
     * left showing for the chained user-info call.
     */
    private val payCallback = object : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.show(getString(R.string.label_api_no_response))
        }

        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {

            if (response != null && response.isSuccessful && response.body()?.result_code == 0) {
                // The token comes from dataManager.token(), not from the user record's auth_token.
                userApi.getUserInfo(dataManager.token()).enqueue(userInfoCallback)
                return
            }
            progressDialog.dismiss()
            // A 2xx response with a nonzero code shows the server's result text. An HTTP error
            // shows the generic no-response message.
            if (response != null && response.isSuccessful) {
                toast.show(response.body()?.result)
            } else {
                toast.show(getString(R.string.label_api_no_response))
            }

        }

    }

    /**
     * This and the following lifecycle overrides only wrap the superclass call with
     * performance-monitoring hooks placed before and after it.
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

    /**
     * order stays null until onCreate validates the intent. price is 0 until bindPaymentView
     * copies pending_pay.
     */
    private var order: OrderInfo? = null
    private var price = 0
    private lateinit var orderApi: OrderAPIService
    private lateinit var userApi: UserAPIService
    private lateinit var dataManager: DataManager
    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var toast: HomeInnToastDialog
}
