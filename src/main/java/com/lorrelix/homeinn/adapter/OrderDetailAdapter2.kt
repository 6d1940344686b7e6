/*
 * Binds a scenic order as a header row plus one row per product. setData replaces the order and
 * redraws, and there are no rows before it is called.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.model.ScenicOrder2

/** A scenic ticket order's detail: status and total, then each product with its price and count. */
class OrderDetailAdapter2(private val context: Context) : RecyclerView.Adapter<RowHolder>() {
    private var order: ScenicOrder2? = null

    fun setData(order: ScenicOrder2) {
        this.order = order
        notifyDataSetChanged()
    }

    /**
     * Null products count as none, so such an order shows only its header.
     */
    override fun getItemCount() = order?.let { 1 + (it.products?.size ?: 0) } ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val order = order!!
        if (position == 0) {
            holder.bind(order.status, "¥${order.price}", order.tel)
        } else {
            val product = order.products!![position - 1]
            // A null amount leaves the count text null.
            holder.bind(product.name, "¥${product.price}", product.amount?.let { "× $it" })
        }
    }
}
