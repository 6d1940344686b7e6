/*
 * Shows trade entries with a sign chosen by the list's type, which applies to every row.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.model.TradeItem

/** The wallet's log of one kind ("add": top-ups and refunds, "sub": payments), with the balance after each. */
class WalletLogAdapter(private val context: Context) : RecyclerView.Adapter<RowHolder>() {
    private var logs = arrayOf<TradeItem>()
    private var type = "sub"

    /**
     * Replaces the whole list and the type rather than appending.
     */
    fun AddList(logs: Array<TradeItem>, type: String) {
        this.logs = logs
        this.type = type
        notifyDataSetChanged()
    }

    override fun getItemCount() = logs.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val log = logs[position]
        // Only "add" gives "+"; any other type gives "-". An "add" entry with amount 50 and
        // new_value 150 reads "+¥50", with "余额 ¥150" after the date.
        holder.bind(log.title, "${if (type == "add") "+" else "-"}¥${log.amount}", "${log.date}  余额 ¥${log.new_value}")
    }
}
