package com.lorrelix.homeinn.model

import java.io.Serializable

class DailyPrices : Serializable {
    var activity: Activity? = null
    var coupons: Array<Coupon> = arrayOf()
    var info: Array<DayPrice> = arrayOf()
    var insurance: Insurance? = null
    var is_btg: Boolean = false
    var reduce_rules: ReduceRules? = null
    var score_rule: String? = null

    class Activity : Serializable {
        var amount: Int = 0
        var can_coupon: Boolean = false
        var name: String = ""
        var pop: Boolean = false
        var pop_content: String? = null
        var reduce: Boolean = false
        var reduce_type: String = ""
    }

    class DayPrice : Serializable {
        var price: Int = 0
    }

    class Insurance : Serializable {
        var can_insure: Boolean? = null
        var insurance_rate: Double = 0.0
    }

    class ReduceRules : Serializable {
        var categroy: Int = 0
        var type: Int = 0
        var value: Int? = null
    }

    class HourRules : Serializable {
        var coupons: ArrayList<Coupon> = ArrayList()
        var rules: String = ""
    }

    class MallInfo : Serializable {
        var price: Int = 0
    }
}
