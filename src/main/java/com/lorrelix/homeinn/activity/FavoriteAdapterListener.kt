/*
 * Sends the remove request for a row's hotel, with the stored user token and the hotel_code. The
 * list is not changed here; it changes only after the server answers through
 * activity.clickListener.
 */
package com.lorrelix.homeinn.activity

import com.lorrelix.homeinn.adapter.FavoriteHotelAdapter
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.util.PreferenceManager

/**
 * The row actions of FavoriteHotelActivity's adapter: removing a hotel from the favourites; the
 * answer goes to the owner's FavoriteItemListener, which reloads the list.
 */
class FavoriteAdapterListener(private val activity: FavoriteHotelActivity) : FavoriteHotelAdapter.Listener {
    override fun onRemove(hotel: Hotel) {
        activity.userApi.postDelFavoriteHotel(PreferenceManager.getUserToken(), hotel.hotel_code).enqueue(activity.clickListener)
    }
}
