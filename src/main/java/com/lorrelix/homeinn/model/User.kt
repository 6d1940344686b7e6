package com.lorrelix.homeinn.model

import java.io.Serializable

class User : Serializable {
    var auth_token: String = ""
    var code: String = ""
    var name: String = ""
    var phone: String = ""
    var points: Int = 0
}
