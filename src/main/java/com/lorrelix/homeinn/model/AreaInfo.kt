/*
 * Holds a city's landmarks, regions and subways as named items; each list is null if the answer
 * leaves it out.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class AreaInfo : Serializable {
    var landmarks: Array<AreaItem>? = null
    var regions: Array<AreaItem>? = null
    var subways: Array<AreaItem>? = null

    class AreaItem : Serializable {
        var name: String = ""
    }
}
