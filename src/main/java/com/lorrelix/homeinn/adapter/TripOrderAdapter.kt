/*
 * Lists two kinds of orders in one list: plane and train orders first, then airport car orders.
 * Taps on either kind, on an order's link and on a contact each reach their own listener; only the
 * order tap is fixed at construction.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.model.AirportTpOrder
import com.lorrelix.homeinn.model.Order

/**
 * The user's travel orders of one type: flight/train orders (tap: the order; link: its page) or
 * airport car orders (tap: the car order; contact: call or open the contact's page).
 */
class TripOrderAdapter(private val context: Context, private var orderType: String, private val onOrderClick: (Order) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    private var orders = arrayOf<Order>()
    private var carOrders = arrayOf<AirportTpOrder>()

    private var linkClick: (Order.Url) -> Unit = {}
    private var carOrderClick: (AirportTpOrder) -> Unit = {}
    private var contactClick: (AirportTpOrder.Contact) -> Unit = {}

    fun setLinkClickListener(l: (Order.Url) -> Unit) = apply { linkClick = l }
    fun setCarOrderClickListener(l: (AirportTpOrder) -> Unit) = apply { carOrderClick = l }
    fun setContactClickListener(l: (AirportTpOrder.Contact) -> Unit) = apply { contactClick = l }

    /**
     * Replaces both arrays; a null array gives an empty part, and orderType replaces the value
     * passed to the constructor.
     */
    fun setData(orders: Array<Order>?, carOrders: Array<AirportTpOrder>?, orderType: String) {
        this.orders = orders ?: arrayOf()
        this.carOrders = carOrders ?: arrayOf()
        this.orderType = orderType
        notifyDataSetChanged()
    }

    override fun getItemCount() = orders.size + carOrders.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        if (position < orders.size) {
            val order = orders[position]
            // The extra text joins price and creation time with two spaces, dropping empty parts:
            // price "320" with no time gives "¥320".
            holder.bind(order.title, order.status, listOf(if (order.price.isEmpty()) "" else "¥${order.price}", order.created_at)
                    .filter { it.isNotEmpty() }.joinToString("  ")).onClick { onOrderClick(order) }
            // The link button appears only when there is an android_url; it is labelled with the
            // link's name or the default.
            if (order.url.android_url.isNotEmpty()) holder.action(order.url.name.ifEmpty { "查看" }) { linkClick(order.url) }
            return
        }
        // Car rows follow the orders, so with 3 orders, position 4 shows carOrders[1].
        val car = carOrders[position - orders.size]
        holder.bind("${car.start_place} - ${car.end_place}", car.status, car.start_time).onClick { carOrderClick(car) }
        car.contact?.let { contact -> holder.action(contact.name.ifEmpty { "联系" }) { contactClick(contact) } }
    }
}
