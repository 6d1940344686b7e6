/*
 * Holds a text content together with the Android link it refers to.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class Activation : Serializable {
    var android_url: String = ""
    var content: String = ""
}
