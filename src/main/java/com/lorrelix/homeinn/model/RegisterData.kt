/*
 * Holds a registration answer: auth token, tip text, and service entries that start as an empty
 * array.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class RegisterData : Serializable {
    var auth_token: String = ""
    var services: Array<RegisterService> = arrayOf()
    var tip: String = ""

    class RegisterService : Serializable {
        var icon: String = ""
        var text: String = ""
        var tip: String = ""
    }
}
