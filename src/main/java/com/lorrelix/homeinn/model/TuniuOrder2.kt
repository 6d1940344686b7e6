/*
 * Details one order's status and price, with optional insurance and payment lines.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class TuniuOrder2 : Serializable {
    var insurances: Array<Insurance>? = null
    var order_status: String = ""
    var payment_detail: Array<PaymentDetail>? = null
    var price: String = ""

    /**
     * Insurance and PaymentDetail have the same fields, including a nullable amount, yet stay
     * separate types.
     */
    class Insurance : Serializable {
        var amount: String? = null
        var name: String = ""
        var price: String = ""
    }

    class PaymentDetail : Serializable {
        var amount: String? = null
        var name: String = ""
        var price: String = ""
    }
}
