/*
 * Lists invoice titles with their tax codes. setData replaces the array, treating null as empty,
 * and redraws. A tap passes the bound invoice to onInvoiceClick.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.model.Invoice

/** The user's invoice titles (selModel: picking one for an order); a tap hands the invoice on. */
class InvoiceAdapter(private val context: Context, private val selModel: Boolean, private val onInvoiceClick: (Invoice) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    private var invoices = arrayOf<Invoice>()

    fun setData(invoices: Array<Invoice>?) {
        this.invoices = invoices ?: arrayOf()
        notifyDataSetChanged()
    }

    /**
     * Returns null for a position outside the array instead of throwing.
     */
    fun getItem(position: Int): Invoice? = invoices.getOrNull(position)

    override fun getItemCount() = invoices.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val invoice = invoices[position]
        // Type 0 always shows the fixed invoice-type label before its tax code. Other types show
        // the tax code, or null when it is empty. The edit label is dropped in selection mode.
        holder.bind(invoice.invoice_head, if (invoice.type == 0) "增值税专用发票  ${invoice.tax_code}" else invoice.tax_code.ifEmpty { null },
                if (selModel) null else "编辑").onClick { onInvoiceClick(invoice) }
    }
}
