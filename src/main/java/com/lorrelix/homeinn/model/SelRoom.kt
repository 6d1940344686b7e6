/*
 * Like RoomItem, with an added _id and desp, and the sel selection flag.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class SelRoom : Serializable {
    var _id: String = ""
    var building: String = ""
    var desp: String = ""
    var floor: String = ""
    var number: String = ""
    var sel: Boolean = false
}
