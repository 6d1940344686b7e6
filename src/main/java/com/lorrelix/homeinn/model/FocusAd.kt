/*
 * Holds an advert's title, code, image and link fields.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class FocusAd : Serializable {
    var activity: String = ""
    var android_url: String = ""
    var code: String = ""
    var new_photo_big: String = ""
    var redirect_type: String = ""
    var title: String = ""
}
