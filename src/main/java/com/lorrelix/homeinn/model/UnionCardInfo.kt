/*
 * Holds a card's bankName, bankNo and phone.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class UnionCardInfo : Serializable {
    var bankName: String = ""
    var bankNo: String = ""
    var phone: String = ""
}
