/*
 * Provides the generic wrapper filled from each API answer, read through data or getData. It also
 * holds many small payload types used as T for single endpoints. Fields default to zero, empty or
 * null, so keys the answer leaves out still yield a usable object.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

/**
 * The envelope of every answer of the API: result_code 0 for success, result the server's message,
 * data the payload.
 */
class ApiResponse<T> : Serializable {
    var result_code: Int = 0
    var result: String? = null
    @JvmField
    var data: T? = null
    /**
     * Has the same type T as data, and is null unless the answer carries it.
     */
    var full_screen_data: T? = null

    fun getData(): T? = data

    class AccessToken : Serializable {
        var auth_code: String = ""
    }

    class BuyGiftCardResult : Serializable {
        var order_no: String = ""
    }

    class CardListData : Serializable {
        /**
         * Defaults to an empty array, so callers can iterate without a null check.
         */
        var cards: Array<BalanceInfo> = arrayOf()
    }

    class CardPage : Serializable {
        var list: Array<BalanceInfo> = arrayOf()
    }

    class CityBrief : Serializable {
        var code: String = ""
    }

    class GiftCardPay : Serializable {
        var price: String = ""
    }

    class GiftCardShowOrder : Serializable {
        /**
         * Defaults to a new GiftCardOrder rather than null.
         */
        var order: GiftCardOrder = GiftCardOrder()
    }

    class HotelRoom : Serializable {
        /**
         * The banner types are nested in HourRoomType and are reused here.
         */
        var banner_info: HourRoomType.BannerInfo? = null
        var hours_info: HoursInfo? = null
        var is_btg: Boolean = false
        var list_notification: ListNotification? = null
        var promo: Promo = Promo()
        var right_info: RightInfo? = null
        var room_tip: String = ""
        var rooms: Array<HourRoomType> = arrayOf()
        var sell_banner: HourRoomType.SellBanner? = null
    }

    class Promo : Serializable {
        var desc: String = ""
    }

    /**
     * HoursInfo, RightInfo and PayPayload declare no fields, so only whether they are present
     * (null or not) can be read from them.
     */
    class HoursInfo : Serializable

    class ListNotification : Serializable {
        var android_url: String? = null
        var content: String = ""
    }

    class LocationCity : Serializable {
        var code: String = ""
        var greeting: String = ""
        var image: String = ""
    }

    class NameChangeResult : Serializable {
        var new_name: String = ""
    }

    class NearType : Serializable {
        var name: String = ""
    }

    /**
     * price is an Int, while every other field here is a string.
     */
    class PayOrderData : Serializable {
        var nonce_str: String = ""
        var pack: String = ""
        var prepay_id: String = ""
        var price: Int = 0
        var sign: String = ""
        var time_stamp: String = ""
    }

    class PayPayload : Serializable

    class Popup : Serializable {
        var image: String = ""
        var text_left: String = ""
        var text_right: String = ""
    }

    class PrivacyUpdateNotes : Serializable {
        var content: String = ""
        var version: String = ""
    }

    class RightInfo : Serializable

    /**
     * Has the same fields as Popup, but is a separate type.
     */
    class SendTicket : Serializable {
        var image: String = ""
        var text_left: String = ""
        var text_right: String = ""
    }

    class ThirdParty : Serializable {
        /**
         * channel_id is nullable, while channel_name and status default to empty.
         */
        var channel_id: String? = null
        var channel_name: String = ""
        var status: String = ""
    }

    class TripNotification : Serializable {
        var notification: Boolean = false
    }
}
