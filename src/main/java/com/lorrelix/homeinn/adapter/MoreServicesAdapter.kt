/*
 * Flattens a map of group name to services into one row list. String entries are group titles and
 * ModuleData entries are services, in the map's iteration order. A null map gives no rows.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.model.ModuleData

/** All services, by group: a group's title row, then its services; a tap hands the service on. */
class MoreServicesAdapter(private val context: Context, private val onServiceClick: (ModuleData) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    private var rows = listOf<Any>()

    fun setServices(map: Map<String, List<ModuleData>>?) {
        val list = mutableListOf<Any>()
        // For {A: [s1, s2], B: [s3]} the rows become A, s1, s2, B, s3.
        map?.forEach { (group, services) ->
            list.add(group)
            list.addAll(services)
        }
        rows = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val row = rows[position]
        if (row is ModuleData) {
            holder.bind(row.name, row.sub_services.joinToString("  ") { it.name }).onClick { onServiceClick(row) }
        } else {
            // Group title rows get no click handler.
            holder.bind(row.toString())
        }
    }
}
