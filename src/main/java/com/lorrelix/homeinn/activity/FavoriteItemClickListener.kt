/*
 * Opens HotelRoomActivity for the tapped favourite, handing it the hotel's code and name as
 * hotel_code and hotel_name. Any row whose item is not a Hotel is ignored, so a tap on it starts
 * nothing.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.view.View
import android.widget.AdapterView
import com.lorrelix.homeinn.model.Hotel

/** A tapped favourite hotel of FavoriteHotelActivity opens that hotel's rooms. */
class FavoriteItemClickListener(private val activity: FavoriteHotelActivity) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // The list's header row makes getItemAtPosition answer null for it.
        val hotel = parent.getItemAtPosition(position) as? Hotel ?: return
        activity.startActivity(Intent(activity, HotelRoomActivity::class.java)
                .putExtra("hotel_code", hotel.hotel_code)
                .putExtra("hotel_name", hotel.name))
    }
}
