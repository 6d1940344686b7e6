/*
 * Holds account counters and strings, defaulted to zero or empty so that keys missing from the
 * answer stay harmless.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class AccountInfo : Serializable {
    var carbon_points: Int = 0
    /**
     * Null when the answer omits it, which is distinct from false.
     */
    var checked_in: Boolean? = null
    var coupon_num: Int = 0
    var gift_card_num: String = ""
    var messages: String = ""
    var not_check_in: Int = 0
    var stq_num: Int = 0
    var szfq_num: Int = 0
    var version: String = ""
    var wbp_num: Int = 0
    var yx_cop: Int = 0
}
