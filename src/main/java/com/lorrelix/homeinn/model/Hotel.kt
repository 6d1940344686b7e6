/*
 * Describes one listed hotel with price, rating, brand, area and Double coordinates, plus optional
 * icon and coloured-tag arrays. HotelHistoryConverter copies part of it into a history row.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class Hotel : Serializable {
    var android_url: String = ""
    var brand: String = ""
    var business_area: String = ""
    /**
     * Both code and hotel_code exist; HotelHistoryConverter reads code, not hotel_code.
     */
    var code: String = ""
    var comments_num: String = ""
    var enable: Boolean = false
    var hotel_code: String = ""
    var lat: Double = 0.0
    /**
     * Null until assigned, as is tags_with_colour, so callers check before iterating.
     */
    var list_image_icons: Array<ImageIcon>? = null
    var lng: Double = 0.0
    var location_num: Int = 0
    var name: String = ""
    var photo: String = ""
    var price: Int = 0
    var service: String = ""
    var sum_avg: Float = 0f
    var tags_with_colour: Array<ColourTag>? = null

    class ImageIcon : Serializable {
        var icon: String? = null
        var location: String = ""
    }

    class ColourTag : Serializable {
        var colour: String? = null
        var content: String? = null
    }
}
