/*
 * Holds one day's weather for a city, with every value kept as text.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class Weather : Serializable {
    var city: String = ""
    var date: String = ""
    var day: String = ""
    var desp: String = ""
    var range: String = ""
    var temp: String = ""
}
