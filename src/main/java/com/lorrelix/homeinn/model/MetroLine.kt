/*
 * Names a line by alias and lists its optional stations, each with a name and Double coordinates.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class MetroLine : Serializable {
    var alias: String = ""
    var stations: Array<Station>? = null

    class Station : Serializable {
        var lat: Double = 0.0
        var lng: Double = 0.0
        var name: String = ""
    }
}
