/*
 * Holds a room's price answer: nightly prices in info, the coupons offered for each date, and an
 * optional activity, insurance, reduction and score rule. The nested HourRules and MallInfo are
 * types of their own, not fields of this class.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class DailyPrices : Serializable {
    var activity: Activity? = null
    /**
     * Each DateCoupon groups the tickets of one date; Coupon.isSel marks a ticket already taken by
     * some date.
     */
    var coupons: Array<DateCoupon> = arrayOf()
    var hint: String = ""
    /**
     * info is a List, while the other collections here are arrays.
     */
    var info: List<RoomInfoItem> = listOf()
    var insurance: Insurance? = null
    var is_btg: Boolean = false
    var reduce_rules: ReduceRules? = null
    var score_rule: ScoreRule? = null

    class Activity : Serializable {
        var amount: Int = 0
        var can_coupon: Boolean = false
        var name: String = ""
        var pop: Boolean = false
        /**
         * pop_content is nullable, while pop is only a flag.
         */
        var pop_content: String? = null
        var reduce: Boolean = false
        var reduce_type: String = ""
    }

    class RoomInfoItem : Serializable {
        var date: String = ""
        var price: Int = 0
        var score: Int = 0
        var standard_price: Int = 0
    }

    class DateCoupon : Serializable {
        var date: String = ""
        var tickets: Array<Coupon> = arrayOf()
    }

    class ScoreRule : Serializable {
        var intro: String = ""
    }

    class Insurance : Serializable {
        var applicant_desc: String = ""
        /**
         * Null when the answer omits it, which is distinct from false.
         */
        var can_insure: Boolean? = null
        var insurance_rate: Double = 0.0
    }

    class ReduceRules : Serializable {
        var categroy: Int = 0
        var type: Int = 0
        /**
         * Nullable, so a missing value can be told apart from 0.
         */
        var value: Int? = null
    }

    class HourRules : Serializable {
        /**
         * A mutable ArrayList, unlike the arrays elsewhere in this file.
         */
        var coupons: ArrayList<Coupon> = ArrayList()
        var rules: String = ""
    }

    class MallInfo : Serializable {
        var desc: String = ""
        var name: String = ""
        var price: Int = 0
    }
}
