/*
 * Holds a login answer; auth_token, login_msg and favor_sort may be null, and splash_codes starts
 * empty.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class LoginData : Serializable {
    var auth_token: String? = null
    var login_msg: String? = null
    var must_pay: Boolean = false
    var splash_codes: String = ""
    var favor_sort: String? = null
}
