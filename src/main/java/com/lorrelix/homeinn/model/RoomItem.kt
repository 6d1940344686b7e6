/*
 * Locates a room by building, floor and number, with a sel selection flag.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class RoomItem : Serializable {
    var building: String = ""
    var floor: String = ""
    var number: String = ""
    var poi: String = ""
    var sel: Boolean = false
}
