/*
 * Holds a car order's status, phone, total, price lines and pay service.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class CarOrder : Serializable {
    var pay_infos: Array<PayInfo>? = null
    var pay_service: PayService? = null
    var status: String = ""
    var tel: String = ""
    var total_price: String = ""

    class PayService : Serializable {
        var name: String = ""
        /**
         * url is nullable, unlike name.
         */
        var url: String? = null
    }

    class PayInfo : Serializable {
        var name: String = ""
        var price: String = ""
    }
}
