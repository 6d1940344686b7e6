/*
 * Carries only an order_code, like OrderCreateResult but as a distinct type.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class OrderResult : Serializable {
    var order_code: String = ""
}
