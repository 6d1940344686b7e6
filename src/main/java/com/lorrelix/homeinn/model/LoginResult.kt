package com.lorrelix.homeinn.model

import java.io.Serializable

class LoginResult : Serializable {
    var auth_token: String = ""
    var login_msg: String? = null
}
