package com.lorrelix.homeinn.model

import java.io.Serializable

class TrainTravel : Serializable {
    var order_code: String? = null
}
