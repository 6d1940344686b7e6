package com.lorrelix.homeinn.model

import java.io.Serializable

class Coupon : Serializable {
    var actual_price: Int = 0
    var code: String = ""
    var end_date: String = ""
    var name: String = ""
    var price: String = ""
    var sel: Boolean = false
    var ticket_no: String = ""
    var ticket_type: String = ""
}
