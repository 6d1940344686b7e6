/*
 * Bundles two optional BusService arrays and one optional HomeItem array; each stays null until
 * assigned.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class HomeInfo : Serializable {
    var activities: Array<BusService>? = null
    var services: Array<BusService>? = null
    var trip: Array<HomeItem>? = null
}
