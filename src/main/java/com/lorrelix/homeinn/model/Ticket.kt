/*
 * Holds a dated ticket price, stock, count and an optional Product.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class Ticket : Serializable {
    var count: Int = 0
    var date: String = ""
    var price: String = ""
    var stock: Int = 0
    var ticket: Product? = null
}
