/*
 * Carries one hotel's full profile: address, brand and category, coordinates, price, rating,
 * phone, share links, tags and an optional ChatUrl.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class HotelInfo : Serializable {
    var address: String = ""
    var avatar: String = ""
    var brand: String = ""
    var brand_category: String = ""
    var chat_url: ChatUrl? = null
    var city_code: String = ""
    var code: String = ""
    var enable: Boolean = false
    var lat: Double = 0.0
    var lng: Double = 0.0
    var mini_share: String = ""
    var mini_url: String = ""
    var name: String = ""
    var new_hotel: Boolean = false
    var photo: String = ""
    var price: Int = 0
    /**
     * Nullable, unlike the other Strings here, which start as empty text.
     */
    var service: String? = null
    var sum_avg: Float = 0f
    /**
     * Starts as an empty array rather than null, so it can be iterated without a check.
     */
    var tags: Array<String> = arrayOf()
    var tel: String = ""
}
