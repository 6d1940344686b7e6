/*
 * Lists PointDetail entries one row each (title, date and points); setData swaps in a whole new
 * array and redraws.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.model.PointDetail

/** The detail of the points about to expire: what, when, how many. */
class PointDetailAdapter(private val context: Context) : RecyclerView.Adapter<RowHolder>() {
    private var details = arrayOf<PointDetail>()

    fun setData(details: Array<PointDetail>) {
        this.details = details
        notifyDataSetChanged()
    }

    override fun getItemCount() = details.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val detail = details[position]
        // points go through toString, so a count of 0 still shows, because bind hides only null or
        // empty text.
        holder.bind(detail.title, detail.date, detail.points.toString())
    }
}
