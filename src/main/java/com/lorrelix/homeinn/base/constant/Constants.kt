/*
 * Compile-time constants grouped in a nested object; a class of the same name in base.config holds
 * a separate BookingType.
 */
package com.lorrelix.homeinn.base.constant

class Constants {
    /**
     * Search entries: the hotel_type sent to the hotel list (night stay 0, day-use/hour room 8192,
     * wee-hour 12288) and the redirect type of a search box entry (none: -1).
     */
    object BookingType {
        const val defaultType = 0
        const val dayType = 8192
        const val promotionType = 12288
        const val noRedirectType = -1
    }
}
