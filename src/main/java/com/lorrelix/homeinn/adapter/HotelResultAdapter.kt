/*
 * Lays out four consecutive blocks in one list: region rows, hotel rows, an optional single "more"
 * row, then place rows. onBindViewHolder finds the block by subtracting each block's size from the
 * position in turn. The setters only store data and never notify, so new results show once the
 * list is redrawn, as clear() does after emptying every block. Each block has its own click
 * callback.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorrelix.homeinn.model.City3
import com.lorrelix.homeinn.model.Hotel2
import com.lorrelix.homeinn.model.Poi

/**
 * Keyword search results: matching cities/regions ("supper" regions), hotels (with a "more hotels"
 * row while the server has more), then places.
 */
class HotelResultAdapter(
        private val activity: Activity,
        private val onHotelClick: (Hotel2, Int) -> Unit,
        private val onPoiClick: (Poi) -> Unit,
        private val onMoreClick: (String) -> Unit,
        private val onCitySelected: (JsonObject) -> Unit
) : RecyclerView.Adapter<RowHolder>() {
    private var regions = listOf<JsonObject>()
    private var hotels = arrayOf<Hotel2>()
    private var pois = arrayOf<Poi>()
    private var local = false
    private var hasMore = false
    private var keyword = ""
    /**
     * -1.0 marks an unknown coordinate, and distances are skipped while either one is -1.0.
     */
    private var lat = -1.0
    private var lng = -1.0
    private var sameCity = false
    private var city: City3? = null

    fun setSupperRegion(supperRegion: JsonArray) {
        regions = supperRegion.filter { it.isJsonObject }.map { it.asJsonObject }
    }

    fun setHotels(hotels: Array<Hotel2>, local: Boolean, hasMore: Boolean) {
        this.hotels = hotels
        this.local = local
        this.hasMore = hasMore
    }

    fun setPois(pois: Array<Poi>) {
        this.pois = pois
    }

    fun setKeyword(keyword: String?) {
        this.keyword = keyword ?: ""
    }

    fun setLocation(lat: Double, lng: Double, sameCity: Boolean, city: City3?) {
        this.lat = lat
        this.lng = lng
        this.sameCity = sameCity
        this.city = city
    }

    fun clear() {
        regions = listOf()
        hotels = arrayOf()
        pois = arrayOf()
        hasMore = false
        notifyDataSetChanged()
    }

    private fun moreRow() = if (hasMore) 1 else 0

    /**
     * With 2 regions, 3 hotels, more available and 4 places there are 10 rows: 0–1 are regions,
     * 2–4 hotels, 5 the more row and 6–9 places.
     */
    override fun getItemCount() = regions.size + hotels.size + moreRow() + pois.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        var index = position
        if (index < regions.size) {
            val region = regions[index]
            holder.bind(text(region, "region_name").ifEmpty { text(region, "name") }, text(region, "city_name")).onClick { onCitySelected(region) }
            return
        }
        index -= regions.size
        if (index < hotels.size) {
            val hotel = hotels[index]
            // Distance is computed only for a same-city search with a known location. Otherwise -1
            // keeps the distance text null.
            val distance = if (sameCity && lat != -1.0 && lng != -1.0) RowHolder.km(lat, lng, hotel.lat, hotel.lng) else -1f
            // The city name is shown only for local results. The click callback gets the hotel's
            // index within hotels, not the adapter position.
            holder.bind(hotel.name, if (local) city?.name else null,
                    if (distance > 0) String.format("%.2fkm", distance) else null).onClick { onHotelClick(hotel, index) }
            return
        }
        index -= hotels.size
        if (index < moreRow()) {
            holder.bind("查看更多酒店").onClick { onMoreClick(keyword) }
            return
        }
        // By this point index has been moved past the more row, so position 6 in the example above
        // maps to pois[0].
        val poi = pois[index - moreRow()]
        holder.bind(poi.name).onClick { onPoiClick(poi) }
    }

    /**
     * A missing key or a non-primitive value gives "". This is also what lets a region without
     * region_name fall back to "name".
     */
    private fun text(item: JsonObject, key: String): String =
            if (item.has(key) && item[key].isJsonPrimitive) item[key].asString else ""
}
