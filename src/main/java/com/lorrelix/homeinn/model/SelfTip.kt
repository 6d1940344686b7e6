/*
 * Holds tip and desp text for one order at one hotel.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class SelfTip : Serializable {
    var desp: String = ""
    var hotel_name: String = ""
    var order_code: String = ""
    var tip: String = ""
}
