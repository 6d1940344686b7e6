/*
 * Holds a chat entry's name, link and redirect type.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class ChatUrl : Serializable {
    var name: String = ""
    var redirect_type: String = ""
    var url: String = ""
}
