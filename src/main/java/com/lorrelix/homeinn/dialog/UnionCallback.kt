/*
 * Handles the bank card list returned by getUnionInfo for type 8196 and opens the next UnionPay
 * screen. A non-empty card array opens UnionPayActivity with the cards wrapped in a UnionInfo
 * together with the order. An empty array opens UnionVerifyActivity with only the order. Both
 * screens receive owner.statusOrder and owner.priceValue, which StatusCallback set before
 * enqueuing this call.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.lorrelix.homeinn.activity.UnionPayActivity
import com.lorrelix.homeinn.activity.UnionVerifyActivity
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.UnionCardInfo
import com.lorrelix.homeinn.model.UnionInfo
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.Serializable

internal class UnionCallback(val owner: OrderPayDialog, val context: Context) : Callback<ApiResponse<Array<UnionCardInfo>>> {
    /**
     * A failure clears status and loading only, with no message to the user.
     */
    override fun onFailure(call: Call<ApiResponse<Array<UnionCardInfo>>>?, t: Throwable?) {
        owner.showStatus(1048709)
        owner.isLoading = false
    }

    override fun onResponse(call: Call<ApiResponse<Array<UnionCardInfo>>>?, response: Response<ApiResponse<Array<UnionCardInfo>>>?) {
        // The status is reset at the top and isLoading at the bottom, so every response path
        // clears both, whatever the code.
        owner.showStatus(1048709)
        if (response != null && response.isSuccessful) {
            if (response.body()?.result_code == 0 && response.body()?.data != null) {
                val data = response.body()?.data
                val intent = Intent()
                if (data != null) {
                    // For example, a reply with 2 cards opens UnionPayActivity with both cards,
                    // while a reply with 0 cards opens UnionVerifyActivity.
                    if (data.isNotEmpty()) {
                        intent.setClass(context, UnionPayActivity::class.java)
                        val bundle = Bundle()
                        val cardInfo = UnionInfo()
                        cardInfo.uns = data
                        bundle.putSerializable("union_info", cardInfo)
                        bundle.putSerializable("order_item", owner.statusOrder as Serializable?)
                        intent.putExtras(bundle)
                        // The same amount goes into both show_price and order_price.
                        intent.putExtra("show_price", owner.priceValue)
                        intent.putExtra("order_price", owner.priceValue)
                    } else {
                        intent.setClass(context, UnionVerifyActivity::class.java)
                        val bundle = Bundle()
                        bundle.putSerializable("order_item", owner.statusOrder as Serializable?)
                        intent.putExtras(bundle)
                        intent.putExtra("show_price", owner.priceValue)
                        intent.putExtra("order_price", owner.priceValue)
                    }
                    context.startActivity(intent)
                }
            }
        }
        owner.isLoading = false
    }
}
