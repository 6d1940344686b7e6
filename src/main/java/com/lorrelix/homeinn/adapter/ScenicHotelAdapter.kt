/*
 * Shows one scenic spot as a header row followed by its hotels. setData keeps the raw JSON for the
 * header and maps its "hotels" array to Hotel objects with Gson, so row 0 is the spot and row n is
 * hotels[n - 1].
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.ViewGroup
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lorrelix.homeinn.model.Hotel

/** A scenic spot (name, picture, text, address) and the hotels near it; a tap on a hotel hands it on. */
class ScenicHotelAdapter(private val context: Context, private val metrics: DisplayMetrics) : RecyclerView.Adapter<RowHolder>() {
    private var scenic: JsonObject? = null
    private var hotels = arrayOf<Hotel>()
    private var hotelClick: (Hotel) -> Unit = {}

    fun setOnHotelClickListener(l: (Hotel) -> Unit) = apply { hotelClick = l }

    fun setData(data: JsonObject?) {
        scenic = data
        hotels = if (data != null && data.has("hotels") && data["hotels"].isJsonArray)
            Gson().fromJson(data["hotels"], Array<Hotel>::class.java) else arrayOf()
        notifyDataSetChanged()
    }

    /**
     * With no spot there are no rows at all, not even an empty header; a spot with 3 hotels gives
     * 4 rows.
     */
    override fun getItemCount() = if (scenic == null) 0 else 1 + hotels.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        if (position == 0) {
            // The assertion holds because getItemCount returns 0 whenever scenic is null, so
            // position 0 is never bound without a spot.
            val s = scenic!!
            fun text(key: String) = if (s.has(key) && s[key].isJsonPrimitive) s[key].asString else ""
            holder.bind(text("name"), text("desc"), text("address"), text("image"))
            return
        }
        val hotel = hotels[position - 1]
        // A price of 0 or less passes null in place of the price text.
        holder.bind(hotel.name, hotel.business_area, if (hotel.price > 0) "¥${hotel.price}起" else null, hotel.photo).onClick { hotelClick(hotel) }
    }
}
