/*
 * Shows each product's chosen tickets on one line and lets the user change the count of the last
 * chosen ticket in place. The +/- handlers change the ticket objects inside the products array
 * directly, redraw and then call onCountChanged. The array is held by reference, so the host's
 * array carries the new counts.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.model.Product

/**
 * A scenic product's goods: name and the tickets chosen for it (date × count, each count with +/-).
 * "notes" shows the goods' notes, "choose date" picks a date for it; a count change is reported.
 */
class TicketAdapter(private val context: Context, private val onInfoClick: (Product) -> Unit,
                    private val onSelectClick: (Product) -> Unit, private val onCountChanged: () -> Unit) : RecyclerView.Adapter<RowHolder>() {
    private var products = arrayOf<Product>()

    fun updateProducts(products: Array<Product>) {
        this.products = products
        notifyDataSetChanged()
    }

    override fun getItemCount() = products.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val product = products[position]
        val tickets = product.selectedTickets.orEmpty()
        holder.bind(product.name, product.visit_address, tickets.joinToString("  ") { "${it.date} ¥${it.price}×${it.count}" })
        holder.action("须知") { onInfoClick(product) }
        holder.action("选择日期") { onSelectClick(product) }
        tickets.lastOrNull()?.let { ticket ->
            holder.action("－") {
                // Going down to zero removes that ticket from the product's list, so the next
                // redraw puts the buttons on the ticket before it.
                if (ticket.count > 0) ticket.count--
                if (ticket.count == 0) product.selectedTickets?.remove(ticket)
                notifyDataSetChanged()
                onCountChanged()
            }
            holder.action("＋") {
                // A stock of 0 or less puts no cap on the count; otherwise the count stops at
                // stock, so a stock of 3 allows counts up to 3.
                if (ticket.stock <= 0 || ticket.count < ticket.stock) ticket.count++
                notifyDataSetChanged()
                onCountChanged()
            }
        }
    }
}
