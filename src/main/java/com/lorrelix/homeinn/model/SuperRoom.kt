/*
 * Describes a room type with its sales; each SaleItem reuses HourRoomType.Rules, so changes to
 * Rules reach here.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class SuperRoom : Serializable {
    var room_name: String = ""
    var room_type: String = ""
    var sale: Array<SaleItem> = arrayOf()

    class SaleItem : Serializable {
        var amount: Int = 0
        var code: String = ""
        var price: Int = 0
        var rules: HourRoomType.Rules? = null
    }
}
