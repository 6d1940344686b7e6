package com.lorrelix.homeinn.model

import java.io.Serializable

class Coupon2 : Serializable {
    var type: String = ""
    var type_number: String = ""
}
