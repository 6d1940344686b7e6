/*
 * Flat list of area names, replaced wholesale by setData; a tap reports only the name, not the
 * item.
 */
package com.lorrelix.homeinn.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.model.AreaInfo

/** One area (landmark, metro line or region) a row; a tap hands its name back. */
class AreaAdapter(private val onAreaClick: (String) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    private var areas = arrayOf<AreaInfo.AreaItem>()

    /** Returns whether there is anything to show. */
    fun setData(areas: Array<AreaInfo.AreaItem>?): Boolean {
        // Null input clears the list.
        this.areas = areas ?: arrayOf()
        notifyDataSetChanged()
        return this.areas.isNotEmpty()
    }

    override fun getItemCount() = areas.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val name = areas[position].name
        // The name is captured at bind time, so a reused holder reports the row it currently
        // shows.
        holder.bind(name).onClick { onAreaClick(name) }
    }
}
