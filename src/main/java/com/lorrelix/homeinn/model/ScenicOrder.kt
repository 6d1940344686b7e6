/*
 * Summarises one order: number, product, status, total price, link and visit date, all as Strings.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class ScenicOrder : Serializable {
    var order_no: String = ""
    var product_name: String = ""
    var status: String = ""
    var total_price: String = ""
    var url: String = ""
    var visit_date: String = ""
}
