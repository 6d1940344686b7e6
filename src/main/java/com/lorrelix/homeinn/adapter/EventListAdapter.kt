/*
 * Binds EventDetail rows with title, start-to-end dates and picture, and sizes each picture from
 * the display metrics. setData replaces the array, with null clearing it.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.ViewGroup
import com.lorrelix.homeinn.model.EventDetail

/** The events on now: picture (half the screen's width high), title and dates; a tap hands one on. */
class EventListAdapter(private val context: Context, private val metrics: DisplayMetrics, private val onEventClick: (EventDetail) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    private var events = arrayOf<EventDetail>()

    fun setData(events: Array<EventDetail>?) {
        this.events = events ?: arrayOf()
        notifyDataSetChanged()
    }

    override fun getItemCount() = events.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val event = events[position]
        holder.bind(event.title, "${event.start_date} - ${event.end_date}", image = event.image).onClick { onEventClick(event) }
        // Set on every bind, so recycled holders keep the right height. For example, a
        // 1080-pixel-wide screen gives 540-pixel pictures.
        holder.icon.layoutParams.height = metrics.widthPixels / 2
    }
}
