package com.lorrelix.homeinn.model

import java.io.Serializable

class PlaneTravel : Serializable {
    var order_code: String? = null
}
