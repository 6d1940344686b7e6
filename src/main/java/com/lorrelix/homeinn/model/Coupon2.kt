/*
 * Holds a coupon's name, price, expiry and type fields, all as strings.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class Coupon2 : Serializable {
    var end_date: String = ""
    var name: String = ""
    var price: String = ""
    var type: String = ""
    var type_number: String = ""
}
