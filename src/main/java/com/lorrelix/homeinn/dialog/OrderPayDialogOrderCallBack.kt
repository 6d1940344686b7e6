/*
 * Handles the order-detail reply: on result_code 0 it stores the order and branches on
 * order_status. C cancels the dialog after a toast, and D or P open PaySuccessActivity. Other
 * statuses can hand the remaining amount to the second pay method picked in payAdapter, by
 * starting an activity or sending a request, after which the order view is refreshed. A nonzero
 * code, HTTP failure or network failure hides main_content and shows a status instead, and all of
 * these paths end with isLoading cleared.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.AliPayActivity
import com.lorrelix.homeinn.activity.PaySuccessActivity
import com.lorrelix.homeinn.activity.WechatPayActivity
import com.lorrelix.homeinn.alicredit.AliCreditWebActivity
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.OrderInfo
import com.lorrelix.homeinn.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class OrderPayDialogOrderCallBack(private val dialog: OrderPayDialog, private val context: Context) : Callback<ApiResponse<OrderInfo>> {

    override fun onResponse(call: Call<ApiResponse<OrderInfo>>?, response: Response<ApiResponse<OrderInfo>>?) {
        if (response != null && response.isSuccessful) {
            if (response.body()?.result_code == 0) {
                // The fetched order replaces the dialog's order before any branch reads it; a null
                // data field sends the when to its else branch.
                dialog.order = response.body()?.data
                when (dialog.order?.order_status) {
                    "C" -> {
                        dialog.toast.show("订单已取消") { dialog.cancel() }
                    }
                    "D" -> {
                        // Status D adds pay_type 9 to the extras, while P sends only the order
                        // code; both dismiss the dialog after starting PaySuccessActivity.
                        val intent = Intent(context, PaySuccessActivity::class.java)
                        intent.putExtra("pay_type", 9)
                        intent.putExtra("order_code", dialog.order!!.order_code)
                        context.startActivity(intent)
                        dialog.dismiss()
                    }
                    "P" -> {
                        val intent = Intent(context, PaySuccessActivity::class.java)
                        intent.putExtra("order_code", dialog.order!!.order_code)
                        context.startActivity(intent)
                        dialog.dismiss()
                    }
                    else -> {
                        // The hand-off runs only when afterWalletPay is set and the status is R, W
                        // or B; other statuses just have the flag cleared below.
                        if (dialog.afterWalletPay &&
                                (dialog.order!!.order_status == "R" || dialog.order!!.order_status == "W"
                                        || dialog.order!!.order_status == "B")) {
                            // This intent carries the whole order as order_item and is started by
                            // the 8197, 8200, 8194 and 8193 branches; the 8199, 8198 and 8196
                            // branches send requests and leave it unused.
                            val intent = Intent()
                            val bundle = Bundle()
                            bundle.putSerializable("order_item", dialog.order)
                            intent.putExtras(bundle)
                            //钱包支付完成，跳转第三方支付
                            dialog.priceValue = dialog.order!!.pay_info.pending_pay
                            when (dialog.payAdapter.selectedPayType()) {
                                8197 -> {
                                    dialog.isLoading = false
                                    intent.setClass(context, AliCreditWebActivity::class.java)
                                    intent.putExtra("web_title", dialog.res.getString(R.string.title_ali_credit))
                                    intent.putExtra("order_code", dialog.order!!.order_code)
                                    intent.putExtra("price", dialog.priceValue)
                                    context.startActivity(intent)
                                }
                                8200 -> {
                                    dialog.showStatus(1048709)
                                    dialog.isLoading = false
                                    intent.setClass(context, AliPayActivity::class.java)
                                    intent.putExtra("pay_type", "huabei")
                                    // Without a selected term the installment count sent is "3".
                                    intent.putExtra("pay_times", dialog.payAdapter.selectedTerm()?.term ?: "3")
                                    context.startActivity(intent)
                                }
                                8199 -> {
                                    // payType is stored on the dialog and also passed to
                                    // postUnipay with the token, order code and priceValue; the
                                    // 8198 branch differs only in this value.
                                    dialog.payType = "android_pay"
                                    dialog.unionApi.postUnipay(dialog.preferenceManager.getUserToken(), dialog.order!!.order_code, dialog.priceValue, dialog.payType)
                                            .enqueue(dialog.unCallback)
                                }
                                8198 -> {
                                    dialog.payType = "yun_pay"
                                    dialog.unionApi.postUnipay(dialog.preferenceManager.getUserToken(), dialog.order!!.order_code, dialog.priceValue, dialog.payType)
                                            .enqueue(dialog.unCallback)
                                }
                                8194 -> {
                                    dialog.isLoading = false
                                    intent.setClass(context, WechatPayActivity::class.java)
                                    context.startActivity(intent)
                                }
                                8193 -> {
                                    dialog.isLoading = false
                                    intent.setClass(context, AliPayActivity::class.java)
                                    context.startActivity(intent)
                                }
                                8196 -> {
                                    // The order is copied to statusOrder before the union info
                                    // request goes to unionCallBack.
                                    dialog.statusOrder = dialog.order
                                    dialog.orderApi.getUnionInfo(dialog.preferenceManager.getUserToken())
                                            .enqueue(dialog.unionCallBack)
                                }
                                else -> {
                                    dialog.isLoading = false
                                }
                            }
                        }
                        // Cleared for every status that reaches this else branch, so a later reply
                        // does not repeat the hand-off; C, D and P leave the flag unchanged.
                        dialog.afterWalletPay = false
                    }
                }
                // Runs for every code-0 reply, including after the C, D and P branches have
                // cancelled or dismissed the dialog.
                dialog.setOrderInfo()
                val contentView = dialog.findViewById<RelativeLayout>(R.id.main_content)
                contentView?.visibility = View.VISIBLE
            } else {
                // A successful HTTP reply with a nonzero result_code hides the content and uses
                // the one-argument showStatus.
                val contentView = dialog.findViewById<RelativeLayout>(R.id.main_content)
                contentView?.visibility = View.GONE
                dialog.showStatus(1048711)
            }
        } else {
            val contentView = dialog.findViewById<RelativeLayout>(R.id.main_content)
            contentView?.visibility = View.GONE
            dialog.showStatus(1048712, R.drawable.no_data_icon, dialog.res.getString(R.string.warning_order_request_faild), 0)
        }
        // Cleared after every branch, including those that have just enqueued postUnipay or
        // getUnionInfo, so isLoading is already false while those requests are pending.
        dialog.isLoading = false
    }

    /**
     * A network failure logs, hides the content and shows the request-failed status.
     */
    override fun onFailure(call: Call<ApiResponse<OrderInfo>>?, t: Throwable?) {
        // With a null throwable the logged text ends in "null".
        Utils.logD("order call" + t)
        val contentView = dialog.findViewById<RelativeLayout>(R.id.main_content)
        contentView?.visibility = View.GONE
        dialog.showStatus(1048712, R.drawable.no_data_icon, dialog.res.getString(R.string.warning_order_request_faild), 0)
        dialog.isLoading = false
    }
}
