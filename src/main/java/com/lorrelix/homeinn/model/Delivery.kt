/*
 * Holds the shipping address and the invoice details of a delivery.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class Delivery : Serializable {
    var address: String = ""
    var city: String = ""
    var district: String = ""
    var express_type: String = ""
    var invoice_content: String = ""
    var invoice_head: String = ""
    var invoice_type: Int = 0
    var mobile: String = ""
    var name: String = ""
    var province: String = ""
    var tax_code: String = ""
    var zip_code: String = ""
}
