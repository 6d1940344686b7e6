/*
 * Groups three optional Hotel arrays, an is_rec number and an optional banner in one result.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class HotelListData : Serializable {
    var hotels: Array<Hotel>? = null
    /**
     * An Int, not a Boolean, so tests on it compare numbers.
     */
    var is_rec: Int = 0
    var list_ads: Array<Hotel>? = null
    var rec_hotels: Array<Hotel>? = null
    var sell_banner: BannerItem? = null

    class BannerItem : Serializable {
        var android_url: String = ""
        var image: String = ""
        var redirect_type: String = ""
    }
}
