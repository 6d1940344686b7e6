/*
 * Shows one confirmation row for the trip, followed by a row per created schedule; setData swaps
 * in the trip and redraws.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.model.AddTravel

/** The trip just added from a strategy: its name and start, then the day-by-day schedules made. */
class TravelAdapter(private val context: Context) : RecyclerView.Adapter<RowHolder>() {
    private var travel: AddTravel? = null
    private var startDate = ""
    private var name = ""

    fun setData(travel: AddTravel, startDate: String, name: String) {
        this.travel = travel
        this.startDate = startDate
        this.name = name
        notifyDataSetChanged()
    }

    /**
     * Row 0 is the trip header, so schedules start at 1: a trip with three schedules gives four
     * rows.
     */
    override fun getItemCount() = if (travel == null) 0 else 1 + (travel!!.schedules?.size ?: 0)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        if (position == 0) {
            holder.bind(name, "$startDate 出发", "已加入我的行程")
        } else {
            // Shifts by one past the header, so row 2 shows schedules[1].
            val schedule = travel!!.schedules!![position - 1]
            holder.bind(schedule.name, schedule.trip_date)
        }
    }
}
