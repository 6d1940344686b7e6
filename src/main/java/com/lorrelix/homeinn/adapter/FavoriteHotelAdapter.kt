/*
 * A ListView adapter whose rows show name, area, price and photo, plus a remove button. The button
 * reports that row's hotel to the optional Listener. The adapter drops nothing itself; its list
 * changes only through setData.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.lorrelix.homeinn.model.Hotel

/** The older favourites list (ListView): a hotel a row, with a button that hands it to the listener to remove. */
class FavoriteHotelAdapter(private val context: Context) : BaseAdapter() {

    interface Listener {
        fun onRemove(hotel: Hotel)
    }

    var listener: Listener? = null
    private var hotels = arrayOf<Hotel>()

    fun setData(hotels: Array<Hotel>?) {
        this.hotels = hotels ?: arrayOf()
        notifyDataSetChanged()
    }

    override fun getCount() = hotels.size

    override fun getItem(position: Int): Hotel = hotels[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder = RowHolder.of(convertView, parent)
        val hotel = hotels[position]
        // Only a positive price is printed; zero or a negative price leaves that line empty.
        holder.bind(hotel.name, hotel.business_area, if (hotel.price > 0) "¥${hotel.price}起" else null, hotel.photo)
        // Made non-focusable so the ListView row itself can still take clicks and focus alongside
        // the button.
        holder.action("取消收藏") { listener?.onRemove(hotel) }.isFocusable = false
        return holder.itemView
    }
}
