/*
 * Holds a hotel name, address and Double coordinates.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class TaxiOrder : Serializable {
    var address: String = ""
    var hotel_name: String = ""
    var lat: Double = 0.0
    var lng: Double = 0.0
}
