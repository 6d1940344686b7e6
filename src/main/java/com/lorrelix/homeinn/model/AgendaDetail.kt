/*
 * Holds an agenda's name and description, one place with coordinates, its hotels and its strategy
 * entries.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class AgendaDetail : Serializable {
    /**
     * The place is null when the answer leaves it out, and its lat and lng then default to 0.0.
     */
    var bj: Place? = null
    var desc: String = ""
    var hotels: Array<Hotel>? = null
    var name: String = ""
    var strategies: Array<TravelStrategy.Strategy>? = null

    class Place : Serializable {
        var address: String = ""
        var lat: Double = 0.0
        var lng: Double = 0.0
        var name: String = ""
    }
}
