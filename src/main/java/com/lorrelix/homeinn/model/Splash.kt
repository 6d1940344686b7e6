/*
 * Holds one splash image with a title and a redirect link.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class Splash : Serializable {
    var android_url: String = ""
    var image: String = ""
    var redirect_type: String = ""
    var title: String = ""
}
