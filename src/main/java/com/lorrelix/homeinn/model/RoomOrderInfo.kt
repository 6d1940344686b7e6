/*
 * Holds a single Int amount, 0 until assigned.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class RoomOrderInfo : Serializable {
    var amount: Int = 0
}
