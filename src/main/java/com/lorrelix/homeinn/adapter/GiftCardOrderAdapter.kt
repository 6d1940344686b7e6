/*
 * Binds GiftCardOrder rows as kind, unit value and count, then the total and a status word. The
 * row tap and the resend button go to separate callbacks. The button is added only when can_resend
 * is set.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.GiftCardOrder

/** The user's gift-card orders; a tap opens one, "resend" (orders that allow it) sends its cards again. */
class GiftCardOrderAdapter(private val context: Context, private val onOrderClick: (GiftCardOrder) -> Unit,
                           private val onResend: (GiftCardOrder) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    private var orders = arrayOf<GiftCardOrder>()

    fun setData(orders: Array<GiftCardOrder>?) {
        this.orders = orders ?: arrayOf()
        notifyDataSetChanged()
    }

    override fun getItemCount() = orders.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val order = orders[position]
        // Example: value 100 and num 3 read "¥100 × 3", and the second line follows with the
        // total_amt and the status word.
        holder.bind("${order.card_attr} ¥${order.value} × ${order.num}", "合计 ¥${order.total_amt}  ${status(order)}", order.date)
                .onClick { onOrderClick(order) }
        if (order.can_resend) holder.action("重新发送") { onResend(order) }
    }

    /** The order's state in the words its detail screen uses. */
    private fun status(order: GiftCardOrder) = context.getString(when (order.status) {
        "0" -> R.string.label_must_pay
        "2", "F" -> if (order.use_status == "N") R.string.label_must_receive else R.string.label_receive
        else -> R.string.label_canceled
    })
}
