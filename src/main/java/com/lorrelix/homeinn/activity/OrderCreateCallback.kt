/*
 * Handles the create-order reply and sends the user on to payment or to success. It reads and
 * writes OrderSubmitActivity's fields (progressDialog, dataManager, orderDatetime, adapter,
 * scoreOrder), so the activity must have set them up before the call is enqueued.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.dialog.OrderPayDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.OrderCreateResult
import com.lorrelix.homeinn.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Calendar

/**
 * Answer of OrderSubmitActivity's bodyCreateOrder. A created order is tracked and then paid: a
 * points order is already paid with the code, so it goes to PaySuccessActivity; any other order
 * opens the pay step (OrderPayDialog as a new, submitted order). Other answers show the server's
 * message and leave the form open.
 */
class OrderCreateCallback(private val activity: OrderSubmitActivity) : Callback<ApiResponse<OrderCreateResult>> {

    override fun onResponse(call: Call<ApiResponse<OrderCreateResult>>, response: Response<ApiResponse<OrderCreateResult>>) {
        // Dismissed first, so every branch below, the early returns included, leaves no spinner
        // up.
        activity.progressDialog.dismiss()
        val body = response.body()
        if (!response.isSuccessful) {
            activity.toast.show(R.string.label_api_no_response)
            return
        }
        val result = body?.data
        // A null body also lands here: body?.result_code is then null rather than 0, and
        // toast.show is passed null.
        if (body?.result_code != 0 || result == null) {
            activity.toast.show(body?.result)
            return
        }
        activity.dataManager.onOrderCreated()
        // Stamps the creation time in local time as yyyy-MM-dd HH:mm:ss, before trackSuccess runs.
        activity.orderDatetime = Utils.getDateString(Calendar.getInstance(), "yyyy-MM-dd HH:mm:ss")
        activity.trackSuccess()
        if (activity.scoreOrder) {
            val intent = Intent(activity, PaySuccessActivity::class.java)
            intent.putExtra("pay_type", 2)
            intent.putExtra("order_code", result.order_code)
            // Points total is the score price per room times the room count; e.g. 200 per room for
            // 2 rooms gives 400, sent as the product's toString text.
            intent.putExtra("price", (activity.adapter.getScorePrice() * activity.adapter.getRoomNum()).toString())
            activity.startActivity(intent)
            activity.finish()
            return
        }
        val payDialog = OrderPayDialog(activity, result.order_code, true, true)
        // Cancelling the pay step also closes the form, so the order that was just created cannot
        // be submitted again from it.
        payDialog.setOnCancelListener { activity.finish() }
        payDialog.show()
    }

    override fun onFailure(call: Call<ApiResponse<OrderCreateResult>>, t: Throwable) {
        // A network or conversion failure shows the same message as an unsuccessful HTTP answer,
        // and the form stays open for another try.
        activity.progressDialog.dismiss()
        activity.toast.show(R.string.label_api_no_response)
    }
}
