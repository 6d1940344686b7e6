/*
 * Holds one gift card order: its amounts, status flags, dates and an optional donation.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class GiftCardOrder : Serializable {
    /**
     * The two flags default to false when the answer omits them.
     */
    var can_donation: Boolean = false
    var can_resend: Boolean = false
    var card_attr: String = ""
    var date: String = ""
    /**
     * Null when the order has no donation section.
     */
    var donation: Donation? = null
    var exp_date: String = ""
    /**
     * express_fee, num, total_amt and value are Ints, while date, status and card_attr stay
     * strings.
     */
    var express_fee: Int = 0
    var invoice: String = ""
    var num: Int = 0
    var order_no: String = ""
    var status: String = ""
    var total_amt: Int = 0
    var use_status: String = ""
    var value: Int = 0

    class Donation : Serializable {
        var email: String = ""
        var name: String = ""
        var status: String = ""
        var words: String = ""
    }
}
