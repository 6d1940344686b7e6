/*
 * Keeps a sorted list of cities, plus an optional leading row for the located city, and maps
 * between rows and one-letter section keys. setData sorts by key, then notifies both the
 * RecyclerView and the dataChanged callback, so a side bar rebuilt from getSideTexts sees the new
 * order. positionOf and onBindViewHolder both add head() to skip the located row.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.ViewGroup
import com.lorrelix.homeinn.model.City
import com.lorrelix.homeinn.model.CouponCity

/**
 * A city picker list grouped by initial (pinyin for coupon cities, else the name's first
 * character), optionally led by the located city; a tap hands the city on. The side bar reads the
 * initials and jumps with positionOf/getPositionForSection.
 */
class CityAdapter(private val context: Context, private val width: Int, private val onCityClick: (City) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    constructor(context: Context, metrics: DisplayMetrics, onCityClick: (City) -> Unit) : this(context, metrics.widthPixels, onCityClick)

    private var cities = listOf<City>()
    private var locCity: City? = null
    private var showLocation = false
    private var dataChanged: () -> Unit = {}

    fun setDataChangedListener(l: () -> Unit) = apply { dataChanged = l }
    /**
     * An alias that replaces the listener set by setDataChangedListener rather than adding a
     * second one.
     */
    fun setSideBarUpdater(l: () -> Unit) = setDataChangedListener(l)

    fun setData(cities: Array<out City>?) {
        // The sort keeps each initial's cities next to each other, which the header check in
        // onBindViewHolder and the lookup in positionOf rely on. sortedBy is stable, so cities
        // sharing an initial keep their incoming order.
        this.cities = (cities ?: arrayOf()).sortedBy { section(it) }
        notifyDataSetChanged()
        dataChanged()
    }

    fun setCities(cities: Array<out City>?) = setData(cities)

    fun setShowLocation(show: Boolean) {
        showLocation = show
        notifyDataSetChanged()
    }

    /**
     * locCity is stored before setData, so the notification that setData fires already counts it
     * in head().
     */
    fun updateCities(cities: Array<out CouponCity>, locCity: CouponCity?) {
        this.locCity = locCity
        setData(cities)
    }

    /**
     * distinct keeps first-seen order, and after the sort that order is the keys' sorted order.
     */
    fun getSideTexts(): Array<String> = cities.map { section(it) }.distinct().toTypedArray()

    /** The row of the first city under the initial s, -1 when there is none. */
    fun positionOf(s: String): Int {
        val index = cities.indexOfFirst { section(it) == s }
        // Example: with the located row shown, the first city under "B" at list index 3 is row 4.
        return if (index < 0) -1 else index + head()
    }

    fun getPositionForSection(s: String?): Int = positionOf(s.orEmpty())

    /**
     * The located row appears only when it is switched on and a city is set; setShowLocation(true)
     * with no locCity adds nothing.
     */
    private fun head() = if (showLocation && locCity != null) 1 else 0

    private fun section(city: City): String =
            ((city as? CouponCity)?.pinyin?.takeIf { it.isNotEmpty() } ?: city.name).take(1).uppercase()

    override fun getItemCount() = head() + cities.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        if (position < head()) {
            // position < head() happens only when head() is 1, which requires locCity to be set,
            // so the !! holds.
            val city = locCity!!
            holder.bind(city.name, "当前定位").onClick { onCityClick(city) }
            return
        }
        val index = position - head()
        val city = cities[index]
        val section = section(city)
        // The section key is passed only for the first city of each initial: index 0, or a city
        // whose key differs from the previous city's key.
        holder.bind(city.name, null, if (index == 0 || section(cities[index - 1]) != section) section else null).onClick { onCityClick(city) }
    }
}
