/*
 * Flattens one AgendaDetail into a single row list: the agenda first, then its strategies, then
 * its hotels, all drawn with RowHolder. onBindViewHolder picks each row's look by its runtime
 * type, and the tap handlers are set through the chainable on... methods.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.model.AgendaDetail
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.model.TravelStrategy

/** An agenda: its place (map), its strategies and the hotels near it. */
class AgendasAdapter(private val context: Context) : RecyclerView.Adapter<RowHolder>() {
    private var agenda: AgendaDetail? = null
    private var rows = listOf<Any>()

    private var mapClick: (AgendaDetail) -> Unit = {}
    private var strategyClick: (TravelStrategy.Strategy) -> Unit = {}
    private var hotelClick: (Hotel) -> Unit = {}

    /**
     * Each setter returns the adapter, so the calls can be chained.
     */
    fun onMapClick(l: (AgendaDetail) -> Unit) = apply { mapClick = l }
    fun onStrategyClick(l: (TravelStrategy.Strategy) -> Unit) = apply { strategyClick = l }
    fun onHotelClick(l: (Hotel) -> Unit) = apply { hotelClick = l }

    fun setData(agenda: AgendaDetail) {
        this.agenda = agenda
        // Null arrays count as empty; e.g. 2 strategies and 3 hotels give 6 rows.
        rows = listOf<Any>(agenda) + (agenda.strategies ?: arrayOf()) + (agenda.hotels ?: arrayOf())
        notifyDataSetChanged()
    }

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val row = rows[position]
        when (row) {
            is AgendaDetail -> {
                holder.bind(row.name, row.desc, row.bj?.let { "${it.name} ${it.address}" })
                // The map action is added only when the agenda has a place; the agenda row itself
                // has no tap handler.
                if (row.bj != null) holder.action("地图") { mapClick(row) }
            }
            is TravelStrategy.Strategy -> holder.bind(row.name, row.desp, image = row.image).onClick { strategyClick(row) }
            is Hotel -> holder.bind(row.name, row.business_area, if (row.price > 0) "¥${row.price}起" else null, row.photo).onClick { hotelClick(row) }
        }
    }
}
