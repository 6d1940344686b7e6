/*
 * Holds a service entry's texts, images, time range, type and link; the welcome dialog also reads
 * it as Banner.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class BusService : Serializable {
    var android_url: String = ""
    var code: String = ""
    var desc: String = ""
    var end_time: String = ""
    var icon: String = ""
    var image: String = ""
    var name: String = ""
    var redirect_type: String = ""
    var start_time: String = ""
    var title: String = ""
    var type: String = ""
}
