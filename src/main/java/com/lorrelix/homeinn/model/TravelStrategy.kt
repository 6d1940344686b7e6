/*
 * Names a group with an image and an optional array of Strategy entries, each with id, name, image
 * and desp.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class TravelStrategy : Serializable {
    var image: String = ""
    var name: String = ""
    var strategies: Array<Strategy>? = null

    class Strategy : Serializable {
        var desp: String = ""
        var id: String = ""
        var image: String = ""
        var name: String = ""
    }
}
