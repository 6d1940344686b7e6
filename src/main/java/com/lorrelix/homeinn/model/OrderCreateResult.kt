/*
 * Carries only an order_code, empty until set.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class OrderCreateResult : Serializable {
    var order_code: String = ""
}
