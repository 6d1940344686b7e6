/*
 * Describes one module with icon, link, group name and Int group_sequence, plus sub-services that
 * start as an empty array, not null; each ModuleItem adds a redirect_type.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class ModuleData : Serializable {
    var android_url: String = ""
    var group_name: String = ""
    var group_sequence: Int = 0
    var icon: String = ""
    var name: String = ""
    var sub_services: Array<ModuleItem> = arrayOf()

    class ModuleItem : Serializable {
        var android_url: String = ""
        var icon: String = ""
        var name: String = ""
        var redirect_type: String = ""
    }
}
