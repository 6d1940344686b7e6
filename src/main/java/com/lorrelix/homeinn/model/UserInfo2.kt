package com.lorrelix.homeinn.model

import java.io.Serializable

class UserInfo2 : Serializable {
    var auth_token: String = ""
    var card_code: String = ""
    var name: String = ""
}
