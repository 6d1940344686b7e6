/*
 * Lists a room's area, bed, facilities, people, window, photo and notes, all as Strings.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class RoomDetail : Serializable {
    var area: String = ""
    var bed: String = ""
    var facilities: String = ""
    var people: String = ""
    var photo: String = ""
    var recommendation: String = ""
    var remark: String = ""
    var window: String = ""
}
