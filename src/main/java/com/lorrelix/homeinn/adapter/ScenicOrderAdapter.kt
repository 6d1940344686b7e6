/*
 * Lists the user's scenic ticket orders from an array that setData replaces as a whole, with null
 * becoming empty. The row tap goes to the constructor callback, while the view action goes to a
 * listener that is set later and does nothing until then.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.model.ScenicOrder

/** The user's scenic ticket orders; a tap opens one, "link" opens its page. */
class ScenicOrderAdapter(private val context: Context, private val onOrderClick: (ScenicOrder) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    private var orders = arrayOf<ScenicOrder>()
    private var linkClick: (ScenicOrder) -> Unit = {}

    fun setOnLinkClickListener(l: (ScenicOrder) -> Unit) = apply { linkClick = l }

    fun setData(orders: Array<ScenicOrder>?) {
        this.orders = orders ?: arrayOf()
        notifyDataSetChanged()
    }

    override fun getItemCount() = orders.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val order = orders[position]
        // Date and status are joined by two spaces into one line, and an empty total price passes
        // null rather than a bare ¥.
        holder.bind(order.product_name, "${order.visit_date}  ${order.status}", if (order.total_price.isEmpty()) null else "¥${order.total_price}")
                .onClick { onOrderClick(order) }
        if (order.url.isNotEmpty()) holder.action("查看") { linkClick(order) }
    }
}
