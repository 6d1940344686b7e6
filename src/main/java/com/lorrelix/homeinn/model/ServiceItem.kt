/*
 * Describes a service link; the nested ServiceItem classes in OrderInfo and HomeItem hide it
 * there.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class ServiceItem : Serializable {
    var android_url: String = ""
    var code: String = ""
    var name: String = ""
    var redirect_type: String = ""
}
