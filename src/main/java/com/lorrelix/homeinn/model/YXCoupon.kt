/*
 * Holds a coupon's name, price text and end date.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class YXCoupon : Serializable {
    var end_date: String = ""
    var name: String = ""
    var price: String = ""
}
