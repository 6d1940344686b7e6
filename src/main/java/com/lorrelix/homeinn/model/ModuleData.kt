package com.lorrelix.homeinn.model

import java.io.Serializable

class ModuleData : Serializable {
    var group_name: String = ""
    var group_sequence: Int = 0

    class ModuleItem : Serializable {
        var android_url: String = ""
        var icon: String = ""
        var name: String = ""
        var redirect_type: String = ""
    }
}
