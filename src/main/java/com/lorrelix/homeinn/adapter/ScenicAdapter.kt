/*
 * Feeds a RecyclerView with scenic spots read from a Gson payload. setData replaces the list and
 * addData appends a further page, and both keep only the array entries that are JSON objects. Each
 * row reads its fields as strings at bind time and routes taps to the two callbacks, which do
 * nothing until they are set.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.ViewGroup
import com.google.gson.JsonObject

/**
 * Hot scenic spots, paged (data.scenics: id, name, image, desc, city_code, city_name). A tap opens
 * the spot by id; "strategies" opens the city's strategies by city code.
 */
class ScenicAdapter(private val context: Context, private val metrics: DisplayMetrics) : RecyclerView.Adapter<RowHolder>() {
    private val scenics = mutableListOf<JsonObject>()
    private var detailClick: (String) -> Unit = {}
    private var strategyClick: (String) -> Unit = {}

    fun setOnDetailClick(l: (String) -> Unit) = apply { detailClick = l }
    fun setOnStrategyClick(l: (String) -> Unit) = apply { strategyClick = l }

    /**
     * Clears before appending, so a null or malformed payload leaves an empty list but still
     * refreshes the view.
     */
    fun setData(data: JsonObject?) {
        scenics.clear()
        addData(data)
    }

    fun addData(data: JsonObject?) {
        if (data != null && data.has("scenics") && data["scenics"].isJsonArray) {
            data.getAsJsonArray("scenics").forEach { if (it.isJsonObject) scenics.add(it.asJsonObject) }
        }
        notifyDataSetChanged()
    }

    override fun getItemCount() = scenics.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val scenic = scenics[position]
        // A missing key or a non-primitive value (object, array or JSON null) reads as an empty
        // string, so a spot without an id still binds and hands "" to the detail callback.
        fun text(key: String) = if (scenic.has(key) && scenic[key].isJsonPrimitive) scenic[key].asString else ""
        holder.bind(text("name"), text("desc"), text("city_name"), text("image")).onClick { detailClick(text("id")) }
        if (text("city_code").isNotEmpty()) holder.action("攻略") { strategyClick(text("city_code")) }
    }
}
