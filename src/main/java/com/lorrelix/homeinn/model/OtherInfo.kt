package com.lorrelix.homeinn.model

import java.io.Serializable

class OtherInfo : Serializable {
    var carbon_points: Int = 0
    var coupon_num: Int = 0
    var stq_num: Int = 0
    var szfq_num: Int = 0
    var version: String = ""
    var wbp_num: Int = 0
    var yx_cop: Int = 0
}
