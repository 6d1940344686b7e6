/*
 * Keeps the service chips and a selection map keyed by each chip's "parameter" value. A tap
 * toggles that key, redraws and hands the callback a copy, so later changes on either side don't
 * reach the other. setSelected and its two aliases copy the incoming map for the same reason, and
 * clearSelection and clearData reset it. The loaded and clickable flags only gate taps; changing
 * them does not redraw.
 */
package com.lorrelix.homeinn.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * The hotel list's service chips (objects with "parameter" and "name"). A tap toggles the service
 * and hands the selection, keyed by parameter, to the callback. Taps are ignored while a page loads
 * (the hotel list calls setLoading(false) as a page starts, setLoading(true) once it has come) or
 * when made unclickable.
 */
class ServiceAdapter(private val onChanged: (HashMap<String, JsonObject>) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    private var services = listOf<JsonObject>()
    private var selected = HashMap<String, JsonObject>()
    private var loaded = true
    private var clickable = true

    fun setServices(services: JsonArray) {
        this.services = services.filter { it.isJsonObject }.map { it.asJsonObject }
        notifyDataSetChanged()
    }

    fun setSelected(selected: HashMap<String, JsonObject>) {
        this.selected = HashMap(selected)
        notifyDataSetChanged()
    }

    fun setServiceDetails(selected: HashMap<String, JsonObject>) = setSelected(selected)

    fun setSelectedServices(selected: HashMap<String, JsonObject>) = setSelected(selected)

    fun clearSelection() {
        selected = HashMap()
        notifyDataSetChanged()
    }

    fun clearData() {
        services = listOf()
        selected = HashMap()
        notifyDataSetChanged()
    }

    fun setLoading(loaded: Boolean) {
        this.loaded = loaded
    }

    fun setClickable(clickable: Boolean) {
        this.clickable = clickable
    }

    override fun getItemCount() = services.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val service = services[position]
        // Chips are keyed by parameter, so two chips with the same parameter, or both with none
        // (empty string), select and deselect together.
        val parameter = text(service, "parameter")
        // A chip without a name shows its parameter as the label.
        holder.bind(text(service, "name").ifEmpty { parameter }).onClick {
            if (loaded && clickable) {
                // remove returns the previous value, so a non-null result means the chip was on
                // and is now off; otherwise the chip is added.
                if (selected.remove(parameter) == null) selected[parameter] = service
                notifyDataSetChanged()
                onChanged(HashMap(selected))
            }
        }
        holder.itemView.isSelected = selected.containsKey(parameter)
        holder.title.isSelected = selected.containsKey(parameter)
    }

    private fun text(item: JsonObject, key: String): String =
            if (item.has(key) && item[key].isJsonPrimitive) item[key].asString else ""
}
