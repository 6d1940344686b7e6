/*
 * Lets the user top up a wallet balance through Alipay, keeping the amount within the headroom
 * left under 5000. onCreate reads the current balance, works out that headroom and sets up an
 * input filter and a text watcher that clamp the amount. The button posts the amount to the
 * server, and the returned order string goes to PayHelper.pay. The payment result comes back
 * through payHandler; on success it requests fresh user info, and userInfoCallback saves it and
 * opens WalletSuccessActivity. The amount is kept in price between the click and that last
 * callback.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.NumberKeyListener
import android.view.Menu
import android.view.MenuItem

import com.alipay.PayHelper
import com.alipay.Result
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.util.Utils

import kotlinx.android.synthetic.main.activity_wallet_add.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WalletAddActivity : BaseActivity() {

    private var curPrice = ""
    /**
     * Largest amount that can be added, never below zero; e.g. balance 4200.5 gives 799.5, balance
     * 6000 gives 0.0.
     */
    private var maxValue = 0.0

    /**
     * Amount sent on the last click; userInfoCallback reads it again to pass to the success
     * screen.
     */
    private var price = 0

    private lateinit var toast: HomeInnToastDialog
    private lateinit var progressDialog: HomeInnProgressDialog

    private lateinit var dataManager: DataManager
    private lateinit var userApi: UserAPIService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_add)
        curPrice = intent.getStringExtra("price")

        maxValue = if (5000 - curPrice.toDouble() < 0) 0.0 else 5000 - curPrice.toDouble()

        dataManager = DataManager(this)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)

        progressDialog = HomeInnProgressDialog(this)
        progressDialog.cancelable(true)
        toast = HomeInnToastDialog(this)

        balance_price.text = getString(R.string.price_format, curPrice)

        // Replaces any filters from the layout, so only digits without a leading zero reach the
        // field.
        balance_price_input.filters = arrayOf(AmountKeyListener())

        balance_price_input.addTextChangedListener(object : TextWatcher {
            // Set in onTextChanged and consumed in afterTextChanged, because the Editable must not
            // be changed from onTextChanged.
            private var overLimit = false
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val length = s.length

                if (length > 0) {
                    // The filter admits only digits, so this parse succeeds; toInt only truncates
                    // for the preview label.
                    val current = s.toString().toDouble()
                    if (s.isNotEmpty() && current > maxValue) {
                        overLimit = true
                    }
                    txt_add_price.text = "\u00A5${current.toInt()}"
                } else {
                    txt_add_price.text = ""
                }
            }

            override fun afterTextChanged(s: Editable) {
                // clamp the input to the remaining amount
                if (overLimit) {
                    overLimit = false
                    // This replacement fires the watcher again, but the new value is not over the
                    // limit, so it stops. With maxValue 799.5, typing 900 becomes 799. If maxValue
                    // is below 1, "0" is inserted at position 0 and the filter drops it, leaving
                    // the field empty.
                    s.replace(0, s.length, maxValue.toInt().toString())
                }
            }
        })

        balance_add_btn.setOnClickListener {
            Analytics.logEvent("asset_wallet_detail_recharge_pay")

            val inputStr = balance_price_input.text.toString()
            // Input is digits only and clamped to at most 5000, so toInt does not overflow.
            price = if (inputStr.isBlank()) 0 else inputStr.toInt()
            // An empty field gives 0; the warning depends on whether the balance is already at or
            // over 5000.
            if (price <= 0) {
                if (curPrice.toDouble() >= 5000) {
                    toast.show(R.string.balance_add_full_warning)
                } else {
                    toast.show(R.string.balance_price_warning)
                }
            } else {
                if (Utils.isAlipayInstalled(this)) {
                    progressDialog.show()
                    // The dialog is dismissed in both branches of addBalanceCallback.
                    userApi.postAddBalance(dataManager.getToken(), "android", price).enqueue(addBalanceCallback)
                } else {
                    toast.show(R.string.warning_install_alipay)
                }
            }
        }
    }

    /**
     * Used as an InputFilter rather than a key listener: it accepts only ASCII digits and strips
     * zeros from text inserted at the start.
     */
    private class AmountKeyListener : NumberKeyListener() {
        private val digits = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9')
        private val nonZeroDigits = charArrayOf('1', '2', '3', '4', '5', '6', '7', '8', '9')

        override fun getAcceptedChars(): CharArray {
            return digits
        }

        override fun getInputType(): Int {
            return (InputType.TYPE_CLASS_NUMBER)
        }

        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence {
            Utils.log("source = $source start = $start end = $end dest = $dest dstart = $dstart dend = $dend")
            // super.filter returns null when every character is accepted, so the unchanged slice
            // is used instead.
            var ret = super.filter(source, start, end, dest, dstart, dend) ?: source.subSequence(start, end)
            // no leading zeros at the start of the amount
            if (dstart == 0) {
                val idx = ret.indexOfAny(nonZeroDigits)
                ret = if (idx == -1) "" else ret.subSequence(idx, ret.length)
            }
            return ret
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_wallet_add, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.desp -> {
                val intent = Intent(this@WalletAddActivity, WebViewActivity::class.java)
                intent.putExtra("web_title", getString(R.string.label_wallet_add_des))
                intent.putExtra("url_data", ApiFactory.baseUrl() + "api/v4/static_pages/wallet")
                intent.putExtra("show_more", false)
                startActivity(intent)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
        progressDialog.dismiss()
    }

    /**
     * A success with result_code 0 passes the order string in data to PayHelper.pay, whose result
     * arrives in payHandler. Any other code shows the server's result text.
     */
    private val addBalanceCallback = object : Callback<ApiResponse<String>> {
        override fun onResponse(call: Call<ApiResponse<String>>, response: Response<ApiResponse<String>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    val orderString = response.body()?.data
                    PayHelper.pay(this@WalletAddActivity, orderString, payHandler)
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
    /**
     * Only messages with what == 1 are parsed as a payment result. Other messages, or a cast
     * failure, fall through to showing the raw string, which stays "" if obj was not a String.
     */
    private val payHandler = object : android.os.Handler() {
        override fun handleMessage(msg: android.os.Message) {
            super.handleMessage(msg)
            var result = ""
            try {
                result = msg.obj as String
                if (msg.what == 1) {
                    val result2 = Result(result)
                    val resultByStatus = result2.resultByStatus
                    val resultStatus = result2.resultStatus

                    // && binds tighter than ||, so either a matching status text or a resultStatus
                    // of "9000" counts as success.
                    if (resultByStatus != null && resultByStatus == "支付成功" || resultStatus != null && resultStatus == "9000") {

                        // The block given to the toast starts the user-info refresh that leads to
                        // the success screen.
                        toast.show("支付成功") {
                            userApi.getUserInfo(dataManager.getToken())
                                    .enqueue(userInfoCallback)
                        }
                    } else if (resultByStatus != null && resultByStatus != "") {
                        toast.show(resultByStatus)
                    }
                    // Skips the raw-result toast below once a what == 1 message has been handled.
                    return
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            toast.show(result)
        }
    }

    /**
     * Both outcomes open WalletSuccessActivity with price; a failure only skips updating the
     * stored user.
     */
    private val userInfoCallback = object : Callback<ApiResponse<UserInfo>> {
        override fun onFailure(call: Call<ApiResponse<UserInfo>>, t: Throwable) {
            var intent = Intent(this@WalletAddActivity, WalletSuccessActivity::class.java)
            intent.putExtra("price", price)
            startActivity(intent)
        }

        override fun onResponse(call: Call<ApiResponse<UserInfo>>, response: Response<ApiResponse<UserInfo>>?) {
            if (response != null && response.isSuccessful && response.body()?.data != null) {
                var user = response.body()?.data

                val token = dataManager.getToken()
                if (user != null && token != null) {
                    // Fills in a missing auth_token from the stored token so that the merge below
                    // still runs.
                    if (user.auth_token.isEmpty()) user.auth_token = token
                }

                if (user != null && user.auth_token.isNotEmpty()) {
                    // Merges with the stored user info before saving rather than overwriting it
                    // with the response.
                    val info: UserInfo = Utils.mergeUserInfo(dataManager.getUserInfo(), user, 0)
                    dataManager.saveUserInfo(info)
                }
            }
            var intent = Intent(this@WalletAddActivity, WalletSuccessActivity::class.java)
            intent.putExtra("price", price)
            startActivity(intent)
        }
    }

}
