package com.lorrelix.homeinn.model

import java.io.Serializable

class AuthData : Serializable {
    var auth_token: String = ""
}
