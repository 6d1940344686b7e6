/*
 * Gathers all data about one hotel order: stay dates, room, contact, payment breakdown, service
 * links, weather, and the banners and popups around payment. Nested types describe each part; some
 * share fields, such as ChargeDetail and PayDetail, but stay separate types. pay_info and the
 * popup_banners, recommend and services arrays start non-null, while the other object fields start
 * null and need checks. No serialVersionUID is declared, so adding or removing a field changes the
 * computed one, and data serialized before then fails to load.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class OrderInfo : Serializable {
    var address: String = ""
    var ali_credit: Boolean = false
    var amount: Int = 0
    var can_zizhu: Boolean = false
    var charges_details: Array<ChargeDetail>? = null
    var chat_url: ChatUrl? = null
    var check_out: ServiceItem? = null
    var checkin_contacts: Array<CheckinContact>? = null
    var checkout_bill_info: CheckoutBillInfo? = null
    var contact_name: String = ""
    var contact_phone: String = ""
    /**
     * Both dates are nullable Strings, and no format is enforced here.
     */
    var end_date: String? = null
    var flag: Int = 0
    var hotel_code: String = ""
    var hotel_name: String = ""
    var index_page_popup_on: Boolean = false
    var is_coupon_order: Boolean = false
    var lat: Double = 0.0
    var left_url: ServiceItem? = null
    var lmm_order_info: String = ""
    var lng: Double = 0.0
    var must_pay: Boolean = false
    var order_code: String = ""
    var order_status: String = ""
    /**
     * Defaults to a fresh PayInfo, while pay_promotion and the popup and banner fields around it
     * start null.
     */
    var pay_info: PayInfo = PayInfo()
    var pay_method: String = ""
    var pay_promotion: PayPromotion? = null
    var pay_success_middle_area: BannerEntry? = null
    var payed_act_popup: ActPopup? = null
    var payed_bottom_banner: BannerEntry? = null
    var payed_rec_act: BannerEntry? = null
    var popup_banners: Array<BannerEntry> = arrayOf()
    var recommend: Array<BannerEntry> = arrayOf()
    var reward: Reward? = null
    /**
     * An optional array here, whereas HomeItem keeps room_codes as one String.
     */
    var room_codes: Array<String>? = null
    var room_control_service: ServiceItem? = null
    var room_name: String = ""
    var room_type: String = ""
    var score: Int = 0
    var service_status: String = ""
    /**
     * Inside OrderInfo, ServiceItem means the nested class below, not the package's top-level
     * ServiceItem, and the two are not interchangeable.
     */
    var services: Array<ServiceItem> = arrayOf()
    var show_page_popup_on: Boolean = false
    var show_room_control: Boolean = false
    var start_date: String? = null
    var tel: String = ""
    var total_price: Int = 0
    /**
     * weather holds one entry and weathers an optional array; each is assigned on its own.
     */
    var weather: Weather? = null
    var weathers: Array<Weather>? = null
    var yx_products: String = ""

    class BannerEntry : Serializable {
        var android_url: String = ""
        var icon: String = ""
        var image: String = ""
        var name: String = ""
        var redirect_type: String = ""
    }

    class Reward : Serializable {
        var android_url: String = ""
        var title: String = ""
    }

    class CheckinContact : Serializable {
        var room_code: String? = null
    }

    class ServiceItem : Serializable {
        var android_url: String = ""
        var code: String = ""
        var icon: String = ""
        var name: String = ""
        var redirect_type: String = ""
    }

    class ChargeDetail : Serializable {
        var fee: String = ""
        var title: String = ""
    }

    class ActPopup : Serializable {
        var android_url: String = ""
        var cancel_btn_text: String = ""
        var confirm_btn_text: String = ""
        var desc: String = ""
        var title: String = ""
    }

    class CheckoutBillInfo : Serializable {
        var closed: Boolean = false
    }

    /**
     * Keeps four Int amounts beside the detail lines; nothing here ties them to each other or to
     * total_price.
     */
    class PayInfo : Serializable {
        var detail: Array<PayDetail>? = null
        var is_group_pay: Boolean = false
        var pending_pay: Int = 0
        var score: Int = 0
        var third_pay: Int = 0
        var wallet: Int = 0
    }

    class PayDetail : Serializable {
        var fee: String = ""
        var title: String = ""
    }

    class PayPromotion : Serializable {
        var desc: String = ""
        var name: String = ""
        var value: Int = 0
    }
}
