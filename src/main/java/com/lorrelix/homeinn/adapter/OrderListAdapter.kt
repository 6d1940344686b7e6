/*
 * Keeps its own mutable copy of the orders, so a row can be removed without touching the caller's
 * array. Each order is bound with status text from orderStatusText plus the action buttons its
 * status allows. Every action callback does nothing until its setter is called. setDataSource
 * replaces the list and the order type together and redraws.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.model.ChatUrl
import com.lorrelix.homeinn.model.OrderInfo

/**
 * The user's hotel orders ("useful" or "all"): hotel, dates and room, status and price, and the
 * buttons the status allows: pay (R/W/B), check out and renew (I), bill (O with a left_url),
 * book again (P/D/C/O), the reward and the hotel's online service.
 */
class OrderListAdapter(private val context: Context, private var orderType: String,
                       private val onOrderClick: (OrderInfo) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    private val orders = mutableListOf<OrderInfo>()

    private var checkout: (OrderInfo) -> Unit = {}
    private var reOrder: (OrderInfo) -> Unit = {}
    private var left: (OrderInfo) -> Unit = {}
    private var pay: (OrderInfo) -> Unit = {}
    private var moreReward: (OrderInfo.Reward) -> Unit = {}
    private var info: (ChatUrl?) -> Unit = {}
    private var selfRenew: (OrderInfo) -> Unit = {}

    fun setOnOrderCheckoutListener(l: (OrderInfo) -> Unit) { checkout = l }
    fun setOnOrderReOrderListener(l: (OrderInfo) -> Unit) { reOrder = l }
    fun setOnOrderLeftListener(l: (OrderInfo) -> Unit) { left = l }
    fun setOnOrderPayListener(l: (OrderInfo) -> Unit) { pay = l }
    fun setMoreRewardClickListener(l: (OrderInfo.Reward) -> Unit) { moreReward = l }
    fun setOnOrderInfoClickListener(l: (ChatUrl?) -> Unit) { info = l }
    fun setSelfRenewListener(l: (OrderInfo) -> Unit) { selfRenew = l }

    fun setDataSource(orders: Array<OrderInfo>?, orderType: String) {
        this.orders.clear()
        // A null array leaves the list empty after the clear.
        orders?.let { this.orders.addAll(it) }
        this.orderType = orderType
        notifyDataSetChanged()
    }

    /**
     * Returns null instead of throwing for an out-of-range position.
     */
    fun getOrderInfo(position: Int): OrderInfo? = orders.getOrNull(position)

    fun removeByPosition(position: Int) {
        // Out-of-range positions are ignored, so a stale position cannot throw.
        if (position in orders.indices) {
            orders.removeAt(position)
            notifyDataSetChanged()
        }
    }

    override fun getItemCount() = orders.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val order = orders[position]
        val status = order.order_status
        // Status codes that orderStatusText does not list, including C, show as cancelled.
        holder.bind(order.hotel_name, "${order.start_date ?: ""} - ${order.end_date ?: ""}  ${order.room_name}",
                "${orderStatusText(status)}  ¥${order.total_price}").onClick { onOrderClick(order) }
        // One order can get several actions: status O with a left_url gets both the bill and the
        // book-again action.
        if (status in arrayOf("R", "W", "B")) holder.action("立即支付") { pay(order) }
        if (status == "I") {
            // A checked-in order gets checkout only when check_out is present, and renew only when
            // can_zizhu is set.
            if (order.check_out != null) holder.action("退房") { checkout(order) }
            if (order.can_zizhu) holder.action("续住") { selfRenew(order) }
        }
        if (status == "O" && order.left_url != null) holder.action("离店账单") { left(order) }
        if (status in arrayOf("P", "D", "C", "O")) holder.action("再次预订") { reOrder(order) }
        // The reward and chat actions depend only on their objects being present, not on status. A
        // chat without a name uses the default label.
        order.reward?.let { reward -> holder.action(reward.title) { moreReward(reward) } }
        order.chat_url?.let { chat -> holder.action(chat.name.ifEmpty { "在线客服" }) { info(chat) } }
    }
}

/** The text of an order status code, as the order list and the order detail show it. */
internal fun orderStatusText(status: String) = when (status) {
    "R", "W", "B" -> "待支付"
    "P" -> "已支付"
    "D" -> "已担保"
    "Q" -> "取消中"
    "F" -> "取消失败"
    "A" -> "审核中"
    "I" -> "已入住"
    "O" -> "已离店"
    else -> "已取消"
}
