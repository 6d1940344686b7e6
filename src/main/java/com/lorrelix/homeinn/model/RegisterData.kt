package com.lorrelix.homeinn.model

import java.io.Serializable

class RegisterData : Serializable {
    var auth_token: String = ""
    var services: Array<BusService> = arrayOf()
    var tip: String = ""
}
