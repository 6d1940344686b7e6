package com.lorrelix.homeinn.model

import java.io.Serializable

class Order : Serializable {
    var url: Url = Url()

    class Url : Serializable {
        var android_url: String = ""
        var redirect_type: String = ""
    }
}
