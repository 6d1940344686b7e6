/*
 * Shows the stations of one metro line at a time. setLine swaps in that line's station array,
 * treating null as empty, and each row's tap passes its station to the constructor callback.
 */
package com.lorrelix.homeinn.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.model.MetroLine

/** The stations of the line shown; a tap hands the station on. */
class StationsAdapter(private val onStationClick: (MetroLine.Station) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    private var stations = arrayOf<MetroLine.Station>()

    fun setLine(line: MetroLine) {
        stations = line.stations ?: arrayOf()
        notifyDataSetChanged()
    }

    override fun getItemCount() = stations.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val station = stations[position]
        holder.bind(station.name).onClick { onStationClick(station) }
    }
}
