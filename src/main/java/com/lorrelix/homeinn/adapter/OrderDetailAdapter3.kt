/*
 * Builds every price row once in setOrder, payment lines first and insurances after, so binding
 * only reads the prepared list. Row 0 is the order header.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.model.TuniuOrder2

/** A flight or train order's detail: status and price, the payment lines, then the insurances. */
class OrderDetailAdapter3(private val context: Context, private val orderType: String) : RecyclerView.Adapter<RowHolder>() {
    private var order: TuniuOrder2? = null
    private var lines = listOf<Triple<String, String, String?>>()

    fun setOrder(order: TuniuOrder2) {
        this.order = order
        // Each line becomes its name, its price with a ¥ prefix, and "× n", or null when amount is
        // null. A null list counts as empty.
        lines = order.payment_detail.orEmpty().map { Triple(it.name, "¥${it.price}", it.amount?.let { a -> "× $a" }) } +
                order.insurances.orEmpty().map { Triple(it.name, "¥${it.price}", it.amount?.let { a -> "× $a" }) }
        notifyDataSetChanged()
    }

    override fun getItemCount() = if (order == null) 0 else 1 + lines.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        if (position == 0) {
            val order = order!!
            // Only "train" gets the train label; every other order type shows the flight label.
            holder.bind(order.order_status, "¥${order.price}", if (orderType == "train") "火车票" else "机票")
        } else {
            val (name, price, amount) = lines[position - 1]
            holder.bind(name, price, amount)
        }
    }
}
