/*
 * Describes one room type with its amount, per-level prices, sales and booking rules, plus nested
 * banner, room and rate shapes. Nested classes here hold no link to an enclosing HourRoomType.
 * Rules is also used by SuperRoom.SaleItem, so changing it changes that type too.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class HourRoomType : Serializable {
    var amount: Int = 0
    /**
     * Starts empty rather than null; each MemberPrice carries an account_level and keeps its price
     * as a String.
     */
    var price: Array<MemberPrice> = arrayOf()
    var room_name: String = ""
    var room_type: String = ""
    var rules: Rules? = null
    var sale: Array<SaleItem> = arrayOf()

    class Rules : Serializable {
        var must_pay: Boolean = false
        var speed_up: Boolean = false
    }

    /**
     * Has the same fields as SellBanner, yet the two are distinct types and cannot be assigned to
     * each other.
     */
    class BannerInfo : Serializable {
        var android_url: String = ""
        var image: String = ""
        var redirect_type: String = ""
        var title: String = ""
    }

    class MemberPrice : Serializable {
        var account_level: Int = 0
        var desp: String = ""
        var price: String = ""
    }

    class RoomItem : Serializable {
        var code: String = ""
        var name: String = ""
        var rules: Rules? = null
    }

    /**
     * Declares no properties of its own, only the nested PreferentialDetail, so a RoomRate
     * instance serializes with no data.
     */
    class RoomRate : Serializable {

        class PreferentialDetail : Serializable {
            var name: String = ""
            var perferential: String = ""
        }
    }

    class SaleItem : Serializable {
        var code: String = ""
        var name: String = ""
        var rules: Rules? = null
    }

    class SellBanner : Serializable {
        var android_url: String = ""
        var image: String = ""
        var redirect_type: String = ""
        var title: String = ""
    }
}
