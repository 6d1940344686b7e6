/*
 * Lists route search results as rows and tracks one selected index. setData replaces the list and
 * clears the selection, addData appends pages without touching it, and each tap flips the
 * selection and reports the new state to the listener.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Trains or flights found for a date and route (objects with code, start_time, arrive_time,
 * start_station, end_station, run_time). A tap selects one (again: unselects); the listeners hear
 * whether something is selected.
 */
class TrafficAdapter(private val context: Context) : RecyclerView.Adapter<RowHolder>() {
    private val items = mutableListOf<JsonObject>()
    /**
     * Index into items, -1 when nothing is selected; selectedTraffic turns it into the item or
     * null.
     */
    private var selected = -1
    private var selectListener: (Boolean) -> Unit = {}

    val selectedTraffic: JsonObject? get() = items.getOrNull(selected)

    fun getSelectedItem(): JsonObject? = selectedTraffic

    fun setOnSelectListener(l: (Boolean) -> Unit) = apply { selectListener = l }
    /**
     * Fills the same slot as setOnSelectListener, so whichever of the two is called last wins.
     */
    fun setVisibilityListener(l: (Boolean) -> Unit) = setOnSelectListener(l)

    fun setData(data: JsonArray?) {
        items.clear()
        selected = -1
        selectListener(false)
        addData(data)
    }

    fun addData(data: JsonArray?) {
        // Elements that are not JSON objects are skipped, so positions count only the objects.
        data?.forEach { if (it.isJsonObject) items.add(it.asJsonObject) }
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val item = items[position]
        fun text(key: String) = if (item.has(key) && item[key].isJsonPrimitive) item[key].asString else ""
        holder.bind((if (position == selected) "✓ " else "") + text("code"),
                "${text("start_station")} ${text("start_time")} - ${text("end_station")} ${text("arrive_time")}",
                text("run_time")).onClick {
            // Tapping the selected row clears it; tapping another row moves the mark, and the full
            // refresh redraws both the old and the new row.
            selected = if (selected == position) -1 else position
            notifyDataSetChanged()
            selectListener(selected >= 0)
        }
    }
}
