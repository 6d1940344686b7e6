/*
 * Holds a list of gift card orders, defaulting to an empty array.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class GiftCardOrderList : Serializable {
    var list: Array<GiftCardOrder> = arrayOf()
}
