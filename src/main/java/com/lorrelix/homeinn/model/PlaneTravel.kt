/*
 * Holds one trip's stations, start and end times as Strings, and an optional order_code;
 * TrainTravel has the same shape.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class PlaneTravel : Serializable {
    var departure_station: String = ""
    var destination_station: String = ""
    var end_time: String = ""
    var id: String = ""
    var order_code: String? = null
    var start_time: String = ""
    var title: String = ""
}
