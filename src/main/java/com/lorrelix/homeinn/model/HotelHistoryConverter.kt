/*
 * Builds a new HotelHistoryItem from a Hotel and keeps nothing itself; storing the row is left to
 * the caller.
 */
package com.lorrelix.homeinn.model

object HotelHistoryConverter {
    /** The history row kept for a hotel the user opened. */
    fun toHistory(hotel: Hotel): HotelHistoryItem = HotelHistoryItem().apply {
        // Takes Hotel.code, not Hotel.hotel_code; price, rating, photo and the other Hotel fields
        // are dropped.
        hotel_code = hotel.code
        name = hotel.name
        brand = hotel.brand
        lat = hotel.lat
        lng = hotel.lng
    }
}
