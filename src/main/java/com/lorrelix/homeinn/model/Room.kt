/*
 * Describes a room type with amount and name, and an optional Score holding an Int mount.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class Room : Serializable {
    var amount: Int = 0
    var room_name: String = ""
    var room_type: String = ""
    var score: Score? = null

    class Score : Serializable {
        var mount: Int = 0
    }
}
