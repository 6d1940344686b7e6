/*
 * Describes one landing screen: photo, title, redirect link, display type, show_time as a Long and
 * an Int version.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class LandingInfo : Serializable {
    /**
     * Nullable, unlike the other Strings in this class.
     */
    var android_url: String? = null
    var photo: String = ""
    var redirect_type: String = ""
    var show_time: Long = 0L
    var show_type: String = ""
    var title: String = ""
    var version: Int = 0
}
