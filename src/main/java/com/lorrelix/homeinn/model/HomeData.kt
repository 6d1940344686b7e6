package com.lorrelix.homeinn.model

import java.io.Serializable

class HomeData : Serializable {
    var gift_card_activity: GiftCardActivity? = null
    var more: Array<MoreItem> = arrayOf()
    var rec: Array<Recommendation> = arrayOf()
    var rec_acts: Array<Recommendation> = arrayOf()

    class GiftCardActivity(var image: String = "", var title: String = "", var android_url: String = "") : Serializable

    class MoreItem : Serializable

    class Recommendation : Serializable {
        var display_type: String = ""
    }
}
