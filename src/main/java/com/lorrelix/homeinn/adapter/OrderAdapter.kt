/*
 * Binds partner orders from an array, treating null as empty, and each row passes its order to
 * onOrderClick. The secondary constructor leaves type empty. The link action can only appear after
 * setOnLinkClick has been called.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.model.Order

/**
 * Partner orders (points mall, selected goods, or flights/trains of the given type): title,
 * status, price and date; a tap hands the order on, its link (when it has one) opens the link.
 */
class OrderAdapter(private val context: Context, private val type: String, private val onOrderClick: (Order) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    constructor(context: Context, onOrderClick: (Order) -> Unit) : this(context, "", onOrderClick)

    private var orders = arrayOf<Order>()
    private var linkClick: ((Order.Url) -> Unit)? = null

    fun setOnLinkClick(l: (Order.Url) -> Unit) = apply { linkClick = l }

    fun setData(orders: Array<Order>?) {
        this.orders = orders ?: arrayOf()
        notifyDataSetChanged()
    }

    override fun getItemCount() = orders.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val order = orders[position]
        // The price gets a ¥ prefix and empty pieces are dropped before joining, so an order with
        // price "99" and no date shows just "¥99".
        holder.bind(order.title, order.status, listOf(if (order.price.isEmpty()) "" else "¥${order.price}", order.created_at)
                .filter { it.isNotEmpty() }.joinToString("  ")).onClick { onOrderClick(order) }
        val link = linkClick
        // Needs both a link listener and a non-empty android_url. The label falls back to the
        // default when the link has no name.
        if (link != null && order.url.android_url.isNotEmpty()) holder.action(order.url.name.ifEmpty { "查看" }) { link(order.url) }
    }
}
