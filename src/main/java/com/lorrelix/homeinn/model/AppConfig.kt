package com.lorrelix.homeinn.model

import java.io.Serializable

/**
 * Holds app settings from the API: a sort string, a payment flag and splash codes.
 */
class AppConfig : Serializable {
    var favor_sort: String = ""
    var must_pay: Boolean = false
    var splash_codes: String = ""
}
