/*
 * One coupon of an order, read per date through DailyPrices; actual_price is numeric while price
 * is a string.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class Coupon : Serializable {
    var actual_price: Int = 0
    var code: String = ""
    var end_date: String = ""
    /** Taken by one date of the order already; a field, as "sel" has the same accessors. */
    @JvmField
    var isSel: Boolean = false
    var name: String = ""
    var price: String = ""
    var sel: Boolean = false
    var ticket_no: String = ""
    var ticket_type: String = ""
}
