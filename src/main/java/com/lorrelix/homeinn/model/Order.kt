/*
 * Summarises one order with code, price, status and creation time as Strings, plus a link.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class Order : Serializable {
    var created_at: String = ""
    var order_code: String = ""
    var price: String = ""
    var status: String = ""
    var title: String = ""
    /**
     * Defaults to an empty Url, so url is non-null whenever Kotlin code builds an Order.
     */
    var url: Url = Url()

    class Url : Serializable {
        var android_url: String = ""
        var name: String = ""
        var redirect_type: String = ""
    }
}
