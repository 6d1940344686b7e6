/*
 * Runs an Alipay payment for an order passed in the launching intent. onCreate reads the order,
 * builds the toast dialog and the order API service, and then calls startPayment. startPayment
 * posts the order parameters to one of two server endpoints, chosen by the pay_type extra. A
 * usable response's result string goes to PayHelper.pay along with payResultHandler, which gets
 * the outcome as a Message and either opens PaySuccessActivity or shows a message. Each failure
 * path ends by finishing the activity.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.KeyEvent
import com.alipay.PayHelper
import com.alipay.Result
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.OrderInfo
import com.lorrelix.homeinn.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AliPayActivity : Activity() {

    /**
     * Set only after a valid order arrives in onCreate, so the early-return path leaves it
     * uninitialised.
     */
    private lateinit var toast: HomeInnToastDialog
    private lateinit var order: OrderInfo
    private lateinit var orderApi: OrderAPIService
    /**
     * Receives the payment outcome from PayHelper.pay, with msg.obj expected to be the raw result
     * String. A failed cast or any other exception lands in the catch, which replaces the hint
     * with the label_ali_pay_error text.
     */
    private val payResultHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            var hint = ""
            try {
                hint = msg.obj as String
                Utils.log("get alipay result str = $hint")
                // Only what == 1 is parsed as a result. Any other code goes to the base handler
                // and then falls through, showing the raw string as a hint before finishing.
                when (msg.what) {
                    1 -> {
                        val result = Result(hint)
                        val alipayStatus = result.resultByStatus
                        val alipayCode = result.resultStatus
                        // Either test is enough. For example, a status text that differs from the
                        // literal but a resultStatus of "9000" still counts as success.
                        if (alipayStatus != null && alipayStatus == "支付成功"
                                || alipayCode != null && alipayCode == "9000") {
                            // The success screen is opened from the lambda passed to toast.show,
                            // and it carries only this order's order_code.
                            toast.show("支付成功") {
                                val extra = HashMap<String, String>()
                                extra["redirect_type"] = "ali"
                                val intent = Intent(this@AliPayActivity, PaySuccessActivity::class.java)
                                intent.putExtra("order_code", order.order_code)
                                startActivity(intent)
                                finish()
                            }
                        } else {
                            // A non-empty status text is shown before finishing, while a null or
                            // empty one finishes at once with no message.
                            if (alipayStatus != null && alipayStatus != "") {
                                toast.show(alipayStatus) {
                                    finish()
                                }
                            } else {
                                finish()
                            }
                        }
                        // Returning here skips the shared toast at the end of the method, so a
                        // parsed result shows at most one message.
                        return
                    }
                    else -> super.handleMessage(msg)
                }
            } catch (e: Exception) {
                hint = getString(R.string.label_ali_pay_error)
            }

            toast.show(hint) {
                finish()
            }
        }
    }
    /**
     * Trace unit field kept public for the tracing instrumentation used by the lifecycle
     * overrides.
     */
    @JvmField
    var _nbs_trace: NBSTraceUnit? = null

    /**
     * 启动支付
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        // With no order_item extra the activity finishes immediately. onDestroy therefore has to
        // check whether toast was initialised.
        val orderItem = intent.getSerializableExtra("order_item") as OrderInfo?
        if (orderItem == null) {
            finish()
            NBSAppInstrumentation.activityCreateEndIns()
            return
        }
        order = orderItem

        toast = HomeInnToastDialog(this)
        orderApi = ApiFactory.create(OrderAPIService::class.java, DataManager(this), true)
        setContentView(R.layout.activity_alipay)
        startPayment()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Guards the early-finish case in onCreate, where toast was never assigned.
        if (::toast.isInitialized) toast.dismiss()
    }

    /**
     * Builds the request parameters from the stored auth token, the order and the channel
     * metadata, then starts one asynchronous request. Its callbacks either hand off to
     * PayHelper.pay or show a message and finish.
     */
    private fun startPayment() {
        val param = HashMap<String, String>()
        param["auth_token"] = DataManager(this).getAuthToken()
        param["order_code"] = order.order_code
        // The amount sent is the order's pending_pay, converted with toString.
        param["price"] = order.pay_info.pending_pay.toString()
        param["channel_code"] = Utils.getMetaData(this,"UMENG_CHANNEL")
        param["platform"] = "android"
        // When Utils.isNetworkConnected returns false, no request is made and the
        // warning_install_alipay text is shown before finishing.
        if (Utils.isNetworkConnected(this)) {
            // The huabei type adds a "times" parameter from pay_times and posts to postHuabei.
            // Every other case, including a missing pay_type, posts to postAli with the same
            // callback logic.
            if (intent.hasExtra("pay_type") && intent.getStringExtra("pay_type") == "huabei") {
                val times = intent.getStringExtra("pay_times")
                param["times"] = times
                orderApi.postHuabei(param).enqueue(object: Callback<ApiResponse<ApiResponse.PayPayload>> {
                    override fun onFailure(call: Call<ApiResponse<ApiResponse.PayPayload>>?,
                                           t: Throwable?) {
                        toast.show(R.string.warning_alipay_failed) {
                            finish()
                        }
                    }

                    override fun onResponse(call: Call<ApiResponse<ApiResponse.PayPayload>>?,
                                            response: Response<ApiResponse<ApiResponse.PayPayload>>?) {
                        if (response != null && response.isSuccessful) {
                            // Payment starts only when result_code is 0, result is non-empty and
                            // data is present, and result is the string handed to PayHelper.pay.
                            // Otherwise that same result field is shown as the message.
                            if (response.body()?.result_code == 0 && response.body()?.result?.isNotEmpty() == true
                                    && response.body()?.data != null) {
                                PayHelper.pay(this@AliPayActivity, response.body()?.result, payResultHandler)
                            } else {
                                toast.show(response.body()?.result) {
                                    finish()
                                }
                            }
                        } else {
                            // A null response or a non-2xx HTTP status shows the generic
                            // warning_alipay_failed text.
                            toast.show(R.string.warning_alipay_failed) {
                                finish()
                            }
                        }
                    }
                })
            } else {
                orderApi.postAli(param).enqueue(object: Callback<ApiResponse<ApiResponse.PayPayload>> {
                    override fun onFailure(call: Call<ApiResponse<ApiResponse.PayPayload>>?,
                                           t: Throwable?) {
                        toast.show(R.string.warning_alipay_failed) {
                            finish()
                        }
                    }

                    override fun onResponse(call: Call<ApiResponse<ApiResponse.PayPayload>>?,
                                            response: Response<ApiResponse<ApiResponse.PayPayload>>?) {
                        if (response != null && response.isSuccessful) {
                            // Same acceptance rule as the huabei branch: code 0, non-empty result
                            // and non-null data.
                            if (response.body()?.result_code == 0 && response.body()?.result?.isNotEmpty() == true
                                    && response.body()?.data != null) {
                                PayHelper.pay(this@AliPayActivity, response.body()?.result, payResultHandler)
                            } else {
                                toast.show(response.body()?.result) {
                                    finish()
                                }
                            }
                        } else {
                            toast.show(R.string.warning_alipay_failed) {
                                finish()
                            }
                        }
                    }
                })
            }
        } else {
            toast.show(R.string.warning_install_alipay) {
                finish()
            }
        }
    }

    /**
     * This override and the lifecycle overrides below only wrap the super calls with tracing begin
     * and end hooks, and add no behaviour of their own.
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
}
