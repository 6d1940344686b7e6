/*
 * Holds an advert's image, name, link and redirect type.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class BottomAd : Serializable {
    var android_url: String = ""
    var image: String = ""
    var name: String = ""
    var redirect_type: String = ""
}
