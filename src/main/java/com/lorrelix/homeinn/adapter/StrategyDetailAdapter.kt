/*
 * Flattens a strategy into one mixed list in which each spot is followed directly by its own
 * hotels. Binding checks each row's runtime type to choose the spot or hotel layout.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.ViewGroup
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.model.StrategyDetail

/** A travel strategy: each spot (picture, text, map) followed by the hotels near it. */
class StrategyDetailAdapter(private val context: Context, private val metrics: DisplayMetrics) : RecyclerView.Adapter<RowHolder>() {
    private var rows = listOf<Any>()
    /**
     * Counts spots, not rows: 2 spots holding 3 and 1 hotels give count() 2 but getItemCount 6.
     */
    private var spots = 0

    private var roomClick: (Hotel) -> Unit = {}
    private var mapClick: (StrategyDetail.Spot) -> Unit = {}

    fun setOnRoomClick(l: (Hotel) -> Unit) = apply { roomClick = l }
    fun setOnMapClick(l: (StrategyDetail.Spot) -> Unit) = apply { mapClick = l }

    fun setData(detail: StrategyDetail) {
        val list = mutableListOf<Any>()
        detail.pois?.forEach { spot ->
            list.add(spot)
            // A spot whose hotels are null adds nothing after it, so the next spot follows
            // directly.
            spot.hotels?.let { list.addAll(it) }
        }
        spots = detail.pois?.size ?: 0
        rows = list
        notifyDataSetChanged()
    }

    /** The number of spots. */
    fun count(): Int = spots

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val row = rows[position]
        if (row is StrategyDetail.Spot) {
            // Only spot rows get the map action and only hotel rows get a tap; a row of any other
            // type binds nothing.
            holder.bind(row.name, row.desc, row.bj.address, row.image).action("地图") { mapClick(row) }
        } else if (row is Hotel) {
            holder.bind(row.name, row.business_area, if (row.price > 0) "¥${row.price}起" else null).onClick { roomClick(row) }
        }
    }
}
