/*
 * Row 0 is the order summary, and rows 1 onward are the charges in pay_infos order.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.model.CarOrder

/** An airport car order's detail: status and total, then each charge. */
class CarOrderAdapter(private val context: Context) : RecyclerView.Adapter<RowHolder>() {
    private var order: CarOrder? = null

    fun setData(order: CarOrder) {
        this.order = order
        notifyDataSetChanged()
    }

    /**
     * No order gives 0 rows; e.g. 3 charges give 4 rows, and null charges give 1.
     */
    override fun getItemCount() = order?.let { 1 + (it.pay_infos?.size ?: 0) } ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        // Binding only happens when the count is positive, and that needs an order.
        val order = order!!
        if (position == 0) {
            holder.bind(order.status, "¥${order.total_price}", order.tel)
        } else {
            // Shifted by one for the summary row; any position above 0 exists only when pay_infos
            // has entries.
            val pay = order.pay_infos!![position - 1]
            holder.bind(pay.name, "¥${pay.price}")
        }
    }
}
