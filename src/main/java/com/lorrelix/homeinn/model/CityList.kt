/*
 * Holds the city rows together with their version string.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class CityList : Serializable {
    var cities: Array<City3>? = null
    var version: String = ""
}
