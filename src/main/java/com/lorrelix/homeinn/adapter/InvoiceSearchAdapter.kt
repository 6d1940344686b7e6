/*
 * Binds company matches as titles with the keyword's first match coloured. setData replaces
 * results and keyword together, so the highlight always belongs to the list it came with.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.ViewGroup
import com.lorrelix.homeinn.model.Invoice

/** Companies found for the title being typed, the typed part highlighted; a tap hands one on. */
class InvoiceSearchAdapter(private val context: Context, private val onInvoiceClick: (Invoice) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    private var invoices = arrayOf<Invoice>()
    private var keyword = ""

    fun setData(invoices: Array<Invoice>, keyword: String?) {
        this.invoices = invoices
        this.keyword = keyword ?: ""
        notifyDataSetChanged()
    }

    override fun getItemCount() = invoices.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val invoice = invoices[position]
        val title = SpannableString(invoice.invoice_head)
        // An empty keyword is skipped because indexOf("") would return 0 and give a zero-length
        // span. Matching is case-sensitive and only the first occurrence is marked: "Trad" in "ABC
        // Trading" spans 4 to 8.
        val at = if (keyword.isEmpty()) -1 else invoice.invoice_head.indexOf(keyword)
        if (at >= 0) title.setSpan(ForegroundColorSpan(0xFFFF6600.toInt()), at, at + keyword.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        holder.bind(title, invoice.tax_code).onClick { onInvoiceClick(invoice) }
    }
}
