package com.lorrelix.homeinn.model

import java.io.Serializable

class TuniuOrder2 : Serializable {
    var insurances: Array<Insurance>? = null
    var order_status: String = ""
    var payment_detail: Array<PaymentDetail>? = null
    var price: String = ""

    class Insurance : Serializable

    class PaymentDetail : Serializable
}
