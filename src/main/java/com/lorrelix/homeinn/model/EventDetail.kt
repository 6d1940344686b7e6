/*
 * Holds an event's detail, image, dates, link and redirect type.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class EventDetail : Serializable {
    var android_url: String = ""
    var code: String = ""
    var detail: String = ""
    var end_date: String = ""
    var image: String = ""
    /**
     * A flag read together with android_url and redirect_type.
     */
    var jump: Boolean = false
    var redirect_type: String = ""
    var start_date: String = ""
    var title: String = ""
}
