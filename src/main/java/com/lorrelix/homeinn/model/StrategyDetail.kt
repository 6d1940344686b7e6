/*
 * Describes a plan over days as optional spots, each with text, image, an optional Hotel array and
 * an AgendaDetail.Place.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class StrategyDetail : Serializable {
    var days: String = ""
    var name: String = ""
    var pois: Array<Spot>? = null

    class Spot : Serializable {
        /**
         * Starts as a new Place, so bj is non-null whenever Kotlin code builds a Spot.
         */
        var bj: AgendaDetail.Place = AgendaDetail.Place()
        var desc: String = ""
        var hotels: Array<Hotel>? = null
        var image: String = ""
        var name: String = ""
    }
}
