/*
 * Holds compile-time booking constants grouped in a nested object.
 */
package com.lorrelix.homeinn.base.config

class Constants {
    /** The hotel_type of a booking: a night stay (0) or an hour room (8192). */
    object BookingType {
        const val DAY = 0
        const val HOUR = 8192
    }
}
