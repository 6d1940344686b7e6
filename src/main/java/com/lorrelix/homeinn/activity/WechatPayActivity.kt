/*
 * Starts a WeChat payment for the order passed in the "order_item" extra. onCreate checks that
 * WeChat is installed and supports payment, posts the order to the server for prepay data, and
 * hands a signed PayReq to WeChat. The outcome is read back in onResume from the application
 * object's wxPayStatus field. Any failure shows a message in the shared toast dialog, then
 * finishes the activity.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.app.HomeInnApplication
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.OrderInfo
import com.lorrelix.homeinn.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WechatPayActivity : Activity() {

    /**
     * Filled in onCreate; if the extra is missing, the activity finishes and returns before
     * anything reads this.
     */
    private lateinit var order: OrderInfo
    private var wxApi: IWXAPI? = null
    private var toastDialog: HomeInnToastDialog? = null
    /**
     * Sent to PaySuccessActivity as a string. Uses the server's price when it is positive,
     * otherwise pending_pay: a server price of 0 with pending_pay 5800 gives 5800.
     */
    private var price: Int = 0
    /**
     * Read from the same WECHAT_KEY meta-data used to create wxApi, so the request carries the app
     * id the API was created with.
     */
    private var appId: String? = null

    override fun onResume() {
        super.onResume()
        // A non-null status means a payment result is waiting. It is cleared before finish() so
        // the same result is not shown again.
        if ((application as HomeInnApplication).wxPayStatus != null) {
            toastDialog!!.show((application as HomeInnApplication).wxPayStatus!!) {
                // Only the pay_ok_text status opens the success screen. Every other status just
                // closes this activity.
                if ((application as HomeInnApplication).wxPayStatus == R.string.pay_ok_text) {
                    HashMap<String, String>().put("redirect_type", "wechat")
                    val intent = Intent(this@WechatPayActivity, PaySuccessActivity::class.java)
                    val bundle = Bundle()
                    bundle.putSerializable("order_code", order.order_code)
                    intent.putExtras(bundle)
                    intent.putExtra("price", price.toString())
                    startActivity(intent)
                }
                (application as HomeInnApplication).wxPayStatus = null
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        order = (intent.getSerializableExtra("order_item") as OrderInfo?) ?: kotlin.run { finish();return }
        wxApi = WXAPIFactory.createWXAPI(this, Utils.getMetaData(this, "WECHAT_KEY"))
        // Created before the checks because each failure path below shows its message through this
        // dialog.
        toastDialog = HomeInnToastDialog(this)
        setContentView(R.layout.activity_wechat_pay)
        // 未安装微信/缺少微信支付功能不做中转
        if (!wxApi!!.isWXAppInstalled) {
            toastDialog!!.show("您还未安装微信,无法完成支付,请先安装微信") {
                finish()
            }
            return
        }
        // Refuses to pay when the installed WeChat reports a support level below this fixed
        // minimum.
        if (wxApi!!.wxAppSupportAPI < 0x22000001) {
            toastDialog!!.show("您的微信暂不支持微信支付功能,请更新后重试") {
                finish()
            }
            return
        }
        appId = Utils.getMetaData(this, "WECHAT_KEY")
        val params = HashMap<String, String>()
        val auth_token = DataManager(this).getAuthToken()
        params.put("auth_token", auth_token)
        params.put("order_code", order.order_code)
        // The amount requested is the order's pending_pay, not any other total.
        params.put("price", order.pay_info.pending_pay.toString())
        val channel = Utils.getMetaData(this, "UMENG_CHANNEL")
        params.put("channel_code", channel)
        params.put("platform", "android")
        val apiService = ApiFactory.create(OrderAPIService::class.java, DataManager(this), true)
        val call = apiService.postWx(params)
        call.enqueue(object : Callback<ApiResponse<ApiResponse.PayOrderData>> {
            override fun onResponse(call: Call<ApiResponse<ApiResponse.PayOrderData>>?, response: Response<ApiResponse<ApiResponse.PayOrderData>>?) {
                // An HTTP error, a non-zero result_code or missing data, and a network failure
                // each end with a message and finish().
                if (response != null && response.isSuccessful) {
                    if (response.body()?.result_code == 0 && response.body()?.data != null) {
                        sendPayRequest(response.body()!!.data!!)
                        // Set only after sendPayRequest, and only when the server returned data.
                        price = if (response.body()?.data!!.price > 0) {
                            response.body()?.data!!.price
                        } else {
                            order.pay_info.pending_pay
                        }
                    } else {
                        // Shows the server's own result text for a rejected request.
                        toastDialog!!.show(response.body()?.result
                                ) {
                            finish()
                        }
                    }
                } else {
                    toastDialog!!.show(R.string.warning_alipay_failed
                            ) {
                        finish()
                    }
                }
            }

            override fun onFailure(call: Call<ApiResponse<ApiResponse.PayOrderData>>?, t: Throwable?) {
                toastDialog!!.show(R.string.warning_alipay_failed
                        ) {
                    finish()
                }
            }
        })
    }

    /**
     * Copies the prepay id, nonce, timestamp, package and sign from the server response unchanged.
     * A false return from sendReq means WeChat did not accept the request, so the activity closes.
     */
    private fun sendPayRequest(it: ApiResponse.PayOrderData) {
        val request = PayReq()
        request.appId = appId
        request.partnerId = "YOUR_PARTNER_ID"
        request.prepayId = it.prepay_id
        request.nonceStr = it.nonce_str
        request.timeStamp = it.time_stamp
        request.packageValue = it.pack
        request.sign = it.sign
        request.extData = "app data"
        if (!wxApi!!.sendReq(request)) {
            toastDialog!!.show(R.string.warning_alipay_failed) {
                finish()
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps a dialog that is still showing from outliving its activity window.
        toastDialog?.dismiss()
    }

    companion object
}
