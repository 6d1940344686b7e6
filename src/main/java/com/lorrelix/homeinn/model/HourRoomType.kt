package com.lorrelix.homeinn.model

import java.io.Serializable

class HourRoomType : Serializable {
    var amount: Int = 0
    var price: String = ""
    var room_name: String = ""
    var room_type: String = ""
    var rules: Rules? = null
    var sale: Array<SaleItem> = arrayOf()

    class Rules : Serializable {
        var must_pay: Boolean = false
    }

    class BannerInfo : Serializable

    class MemberPrice : Serializable {
        var account_level: Int = 0
        var desp: String = ""
        var price: String = ""
    }

    class RoomItem : Serializable

    class RoomRate : Serializable {

        class PreferentialDetail : Serializable
    }

    class SaleItem : Serializable {
        var code: String = ""
        var name: String = ""
    }

    class SellBanner : Serializable
}
