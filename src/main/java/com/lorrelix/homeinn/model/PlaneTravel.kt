package com.lorrelix.homeinn.model

import java.io.Serializable

class PlaneTravel : Serializable {
    var arrive_time: String = ""
    var end_station: String = ""
    var id: String = ""
    var order_code: String? = null
    var start_station: String = ""
    var start_time: String = ""
    var title: String = ""
}
