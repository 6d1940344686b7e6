/*
 * Holds one trip entry: hotel, order code and status, room codes, phone, weather text and
 * coordinates, plus the nested service entries that go with it.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class HomeItem : Serializable {
    var address: String = ""
    var hotel_code: String = ""
    var hotel_name: String = ""
    var index_services: Array<ServiceItem>? = null
    /**
     * lat and lng are Strings here, unlike the Double coordinates of Hotel, so they must be parsed
     * before any numeric use.
     */
    var lat: String = ""
    var lng: String = ""
    var order_code: String = ""
    var order_status: String = ""
    var room_codes: String = ""
    var tel: String = ""
    var weather: String = ""

    /**
     * Inside HomeItem this nested class hides the package's top-level ServiceItem, so an
     * unqualified ServiceItem here means this one.
     */
    class ServiceItem : Serializable {
        var android_url: String = ""
        var enable: Boolean = false
        var icon: String = ""
        var name: String = ""
    }
}
