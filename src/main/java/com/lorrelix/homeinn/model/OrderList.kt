/*
 * Wraps an optional array of OrderInfo plus an optional EventBanner with image, name and link.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class OrderList : Serializable {
    var orders: Array<OrderInfo>? = null
    var rec_act: EventBanner? = null

    class EventBanner : Serializable {
        var android_url: String = ""
        var image: String = ""
        var name: String = ""
        var redirect_type: String = ""
    }
}
