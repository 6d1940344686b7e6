/*
 * Forwards toHistory unchanged to HotelHistoryConverter, so both calls give the same row.
 */
package com.lorrelix.homeinn.model

object HotelHistory {
    fun toHistory(hotel: Hotel): HotelHistoryItem = HotelHistoryConverter.toHistory(hotel)
}
