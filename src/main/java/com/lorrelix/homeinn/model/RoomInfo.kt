package com.lorrelix.homeinn.model

import java.io.Serializable

class RoomInfo : Serializable {
    var hint: String = ""
    var info: List<RoomInfoItem> = listOf()

    class RoomInfoItem : Serializable {
        var date: String = ""
        var score: Int = 0
    }
}
