package com.lorrelix.homeinn.model

import java.io.Serializable

class AccountInfo : Serializable {
    var carbon_points: Int = 0
    var checked_in: Boolean? = null
    var messages: Int = 0
    var not_check_in: Int = 0
}
