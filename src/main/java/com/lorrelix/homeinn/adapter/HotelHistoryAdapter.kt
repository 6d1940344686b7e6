/*
 * Shows each history entry as its name over its brand, in the order of the list given to setItems.
 * Both setItems and clear replace the whole list and redraw. A tap passes the bound entry to
 * onItemClick.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.ViewGroup
import com.lorrelix.homeinn.model.HotelHistoryItem

/** The hotels the user has looked at, newest first; a tap hands the entry on. */
class HotelHistoryAdapter(private val context: Context, private val metrics: DisplayMetrics,
                          private val onItemClick: (HotelHistoryItem) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    private var items = listOf<HotelHistoryItem>()

    fun setItems(items: List<HotelHistoryItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * Swaps in a new empty list rather than emptying the caller's one.
     */
    fun clear() {
        items = listOf()
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val item = items[position]
        holder.bind(item.name, item.brand).onClick { onItemClick(item) }
    }
}
