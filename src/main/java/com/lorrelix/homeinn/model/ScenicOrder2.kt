/*
 * Details one order with price, status, phone, an optional CarOrder.PayService and an optional
 * array of products.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class ScenicOrder2 : Serializable {
    /**
     * Serializing a ScenicOrder2 only succeeds if the PayService it holds is serializable too.
     */
    var pay_service: CarOrder.PayService? = null
    var price: String = ""
    var products: Array<ScenicOrderProduct>? = null
    var status: String = ""
    var tel: String = ""

    class ScenicOrderProduct : Serializable {
        var amount: String? = null
        var name: String = ""
        var price: String = ""
    }
}
