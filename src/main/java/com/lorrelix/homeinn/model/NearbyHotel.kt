/*
 * Holds a place's title, shop title and Double coordinates.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class NearbyHotel : Serializable {
    var lat: Double = 0.0
    var lng: Double = 0.0
    var shop_title: String = ""
    var title: String = ""
}
