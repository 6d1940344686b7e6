/*
 * A ListView adapter with two bands. First come the stays in trip, or one placeholder row when
 * trip is null or empty, then one row per event. tripRows gives the first band's size, and every
 * event position is offset by it. update replaces all three sources at once.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.lorrelix.homeinn.model.BusService
import com.lorrelix.homeinn.model.HomeItem

/**
 * The older events page (ListView): the current stays first (or one row offering to book when
 * there are none, with the services), then the events. getActivityItem indexes the events alone.
 */
class EventAdapter(private val activity: Activity?, private val width: Int, private val onBookClick: () -> Unit) : BaseAdapter() {
    /**
     * Readable from outside but set only through update. Null and empty both lead to the
     * placeholder row.
     */
    var trip: Array<HomeItem>? = null
        private set
    private var activities = arrayOf<BusService>()
    private var services = arrayOf<BusService>()

    fun update(activities: Array<BusService>?, trip: Array<HomeItem>?, services: Array<BusService>?) {
        this.activities = activities ?: arrayOf()
        this.trip = trip
        this.services = services ?: arrayOf()
        notifyDataSetChanged()
    }

    fun getActivityItem(index: Int): BusService? = activities.getOrNull(index)

    /**
     * Example: a trip of 2 gives 2, and a null or empty trip gives 1 for the placeholder.
     */
    private fun tripRows() = trip?.size?.takeIf { it > 0 } ?: 1

    override fun getCount() = tripRows() + activities.size

    override fun getItem(position: Int): Any? =
            if (position < tripRows()) trip?.getOrNull(position) else getActivityItem(position - tripRows())

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder = RowHolder.of(convertView, parent)
        if (position < tripRows()) {
            val stay = trip?.getOrNull(position)
            if (stay == null) {
                holder.bind("暂无行程", "预订酒店，开启旅程").action("立即预订") { onBookClick() }
                // Each service becomes a disabled button with an empty action, so it only shows
                // the name.
                services.forEach { holder.action(it.name) {} .isEnabled = false }
            } else {
                holder.bind(stay.hotel_name, stay.address, stay.weather)
            }
        } else {
            val event = activities[position - tripRows()]
            // A blank title falls back to the event's name.
            holder.bind(event.title.ifEmpty { event.name }, event.desc, image = event.image)
            // Set on every bind, so a recycled row always gets the picture height: half the width
            // given at construction.
            holder.icon.layoutParams.height = width / 2
        }
        return holder.itemView
    }
}
