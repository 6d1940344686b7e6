package com.lorrelix.homeinn.model

import java.io.Serializable

class RoomItem : Serializable {
    var poi: String = ""
    var sel: Boolean = false
}
