/*
 * Handles the order lookup that begins a payment in OrderPayDialog, then dispatches on the payment
 * type selected in owner.payAdapter. It stores the returned order and its pending amount in
 * owner.statusOrder and owner.priceValue, which UnionCallback and UnCallback later read. Those
 * callbacks are enqueued only from here, so the values are set before they run. Some types open a
 * payment activity straight away. Others chain a further request whose reply lands in
 * checkCallback, unionCallBack, unCallback or shangYinCallback.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.AliPayActivity
import com.lorrelix.homeinn.activity.WechatPayActivity
import com.lorrelix.homeinn.alicredit.AliCreditWebActivity
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.OrderInfo
import kotlin.collections.mapOf
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.Serializable

internal class StatusCallback(val owner: OrderPayDialog, val context: Context) : Callback<ApiResponse<OrderInfo>> {
    override fun onResponse(call: Call<ApiResponse<OrderInfo>>?, response: Response<ApiResponse<OrderInfo>>?) {
        if (response != null && response.isSuccessful) {
            val result = response.body()?.result_code
            if (result == 0 && response.body()?.data != null) {
                // statusOrder is set before any branch runs, so the intent bundle and the chained
                // callbacks all see this order. The later !! uses depend on the data null check
                // above.
                owner.statusOrder = response.body()?.data
                val intent = Intent()
                val bundle = Bundle()
                // One intent carrying the order under order_item is built here and reused by every
                // branch that launches an activity.
                bundle.putSerializable("order_item", owner.statusOrder as Serializable?)
                intent.putExtras(bundle)
                // pending_pay becomes the amount handed to later payment screens and requests.
                owner.priceValue = owner.statusOrder!!.pay_info.pending_pay
                // Branches that launch an activity, and the fallback branch, reset isLoading here.
                // Branches that enqueue another request leave isLoading unchanged.
                when (owner.payAdapter.getSelectedType()) {
                    // 支付宝
                    8193 -> {
                        owner.showStatus(1048709)
                        owner.isLoading = false
                        intent.setClass(context, AliPayActivity::class.java)
                        context.startActivity(intent)
                    }
                    // 微信
                    8194 -> {
                        owner.showStatus(1048709)
                        owner.isLoading = false
                        intent.setClass(context, WechatPayActivity::class.java)
                        context.startActivity(intent)
                    }
                    // 钱包
                    8195 -> {
                        owner.showStatus(1048709)
                        // groupPay is cleared before the wallet password check, whose reply goes
                        // to checkCallback.
                        owner.groupPay = false
                        owner.userApi.checkWalletPwd(owner.preferenceManager.getToken())
                                .enqueue(owner.checkCallback)
                    }
                    // 银联
                    8196 -> owner.orderApi.getUnionInfo(owner.preferenceManager.getToken())
                            .enqueue(owner.unionCallBack)
                    // 支付宝信用
                    8197 -> {
                        owner.showStatus(1048709)
                        owner.isLoading = false
                        intent.setClass(context, AliCreditWebActivity::class.java)
                        intent.putExtra("web_title", owner.res.getString(R.string.title_ali_credit))
                        intent.putExtra("order_code", owner.statusOrder!!.order_code)
                        intent.putExtra("price", owner.priceValue)
                        context.startActivity(intent)
                    }
                    // 云闪付
                    8198 -> {
                        // payType is stored on owner because UnCallback reads it to choose between
                        // startSEPay and startPay. The 8199 branch sets it to "android_pay" for
                        // the same reason.
                        owner.payType = "yun_pay"
                        owner.unionApi.postUnipay(owner.preferenceManager.getToken(), owner.statusOrder!!.order_code, owner.priceValue, owner.payType)
                                .enqueue(owner.unCallback)
                    }
                    // Android Pay
                    8199 -> {
                        owner.payType = "android_pay"
                        owner.unionApi.postUnipay(owner.preferenceManager.getToken(), owner.statusOrder!!.order_code, owner.priceValue, owner.payType)
                                .enqueue(owner.unCallback)
                    }
                    // 花呗分期
                    8200 -> {
                        owner.showStatus(1048709)
                        owner.isLoading = false
                        intent.setClass(context, AliPayActivity::class.java)
                        intent.putExtra("pay_type", "huabei")
                        val payInfo = owner.payAdapter.getSelectedStage()
                        // If the adapter has no selected stage, the instalment term falls back to
                        // "3".
                        val period = payInfo?.term ?: "3"
                        intent.putExtra("pay_times", period)
                        context.startActivity(intent)
                    }
                    // 上海银行
                    8201 -> {
                        // The request is a string map of the order code, the user's auth_token and
                        // pending_pay. Its reply goes to ShangYinCallback, which opens the
                        // returned pay_url.
                        owner.orderApi.postShangHaiBank(mapOf("order_code" to String.format("%s", owner.statusOrder?.order_code),
                                "auth_token" to String.format("%s", owner.user?.auth_token), "price" to owner.statusOrder?.pay_info?.pending_pay.toString()))
                                .enqueue(owner.shangYinCallback)
                    }
                    else -> {
                        // An unrecognised type code only resets the status and loading state.
                        owner.showStatus(1048709)
                        owner.isLoading = false
                    }
                }
            } else {
                // A non-zero code or missing data toasts the server's text and resets state
                // without launching anything.
                owner.toast.show(response.body()?.result)
                owner.showStatus(1048709)
                owner.isLoading = false
            }
        } else {
            // toast.show receives the string resource id here, not the resolved text.
            owner.toast.show(R.string.label_api_no_response)
            owner.showStatus(1048709)
            owner.isLoading = false
        }
    }

    /**
     * A network failure resets status and loading, the same as an HTTP error.
     */
    override fun onFailure(call: Call<ApiResponse<OrderInfo>>?, t: Throwable?) {
        owner.showStatus(1048709)
        owner.toast.show(R.string.label_api_no_response)
        owner.isLoading = false
    }
}
