/*
 * Shows one row per day from the array given to setData, which replaces the previous array whole.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.model.Weather

/** A city's coming days' weather: day and date, sky, temperatures. */
class WeatherAdapter(private val context: Context) : RecyclerView.Adapter<RowHolder>() {
    private var weathers = arrayOf<Weather>()

    /**
     * The array reference is kept as given, so later changes to its elements show on the next
     * bind.
     */
    fun setData(weathers: Array<Weather>) {
        this.weathers = weathers
        notifyDataSetChanged()
    }

    override fun getItemCount() = weathers.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val weather = weathers[position]
        // The range is preferred; an empty range falls back to the single temperature.
        holder.bind("${weather.day} ${weather.date}", weather.desp, weather.range.ifEmpty { weather.temp })
    }
}
