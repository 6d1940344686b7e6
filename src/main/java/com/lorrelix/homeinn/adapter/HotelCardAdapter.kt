/*
 * Binds an array of hotels to fixed-width cards. Each card's distance line comes from the location
 * last given to setLocation, and its price line from the hotel's availability and price. setItems
 * replaces the array and redraws. setLocation only stores coordinates, so new distances show at
 * the next bind.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.ViewGroup
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.Hotel

/** The map screen's hotel cards, 80% of the screen wide; a tap hands the hotel and its distance on. */
class HotelCardAdapter(private val context: Context, private val metrics: DisplayMetrics,
                       private val onHotelClick: (Hotel, Float) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    private var items = arrayOf<Hotel>()
    private var isDevice = false
    /**
     * -1.0 is the unset value for both coordinates until setLocation is called.
     */
    private var lat = -1.0
    private var lng = -1.0

    fun getItems(): Array<Hotel> = items

    fun setItems(items: Array<Hotel>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun setLocation(isDevice: Boolean, lat: Double, lng: Double) {
        this.isDevice = isDevice
        this.lat = lat
        this.lng = lng
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent).apply {
        // Card width is 80% of the display width in pixels, truncated, so a 1080-pixel screen
        // gives 864-pixel cards.
        itemView.layoutParams = RecyclerView.LayoutParams((metrics.widthPixels * 0.8f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val hotel = items[position]
        val distance = RowHolder.km(lat, lng, hotel.lat, hotel.lng)
        // A disabled hotel shows the room-full label even when it has a price. A negative price
        // shows the no-price label.
        val price = when {
            !hotel.enable -> context.getString(R.string.label_room_full)
            hotel.price < 0 -> context.getString(R.string.text_no_price)
            else -> "¥${hotel.price}起"
        }
        // Only distances strictly between 0 and 50 are shown, with two decimals, so 3.456 becomes
        // "3.46km". Any other value falls back to the business area.
        holder.bind(hotel.name, if (distance > 0 && distance < 50) String.format("%.2fkm", distance) else hotel.business_area,
                price, hotel.photo).onClick { onHotelClick(hotel, distance) }
    }
}
