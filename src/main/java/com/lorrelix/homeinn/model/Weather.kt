package com.lorrelix.homeinn.model

import java.io.Serializable

class Weather : Serializable {
    var city: String = ""
    var desp: String = ""
    var temp: String = ""
}
