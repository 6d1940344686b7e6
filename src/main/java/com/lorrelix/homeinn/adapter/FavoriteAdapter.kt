/*
 * Binds Hotel rows with name, business area, a price label and photo, and passes the hotel on when
 * a row is tapped. setData replaces the array, with null clearing it.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.Hotel

/** The user's favourite hotels; a tap hands the hotel on, the swipe menu reads getItem. */
class FavoriteAdapter(private val context: Context, private val onHotelClick: (Hotel) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    private var hotels = arrayOf<Hotel>()

    fun setData(hotels: Array<Hotel>?) {
        this.hotels = hotels ?: arrayOf()
        notifyDataSetChanged()
    }

    /**
     * A position out of range returns null instead of throwing.
     */
    fun getItem(position: Int): Hotel? = hotels.getOrNull(position)

    override fun getItemCount() = hotels.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val hotel = hotels[position]
        // A disabled hotel reads as full whatever its price. A negative price means there is none.
        // Zero or more prints as "¥price起".
        val price = when {
            !hotel.enable -> context.getString(R.string.label_room_full)
            hotel.price < 0 -> context.getString(R.string.text_no_price)
            else -> "¥${hotel.price}起"
        }
        holder.bind(hotel.name, hotel.business_area, price, hotel.photo).onClick { onHotelClick(hotel) }
    }
}
