package com.lorrelix.homeinn.model

import java.io.Serializable

class ActItem : Serializable {
    var code: String = ""
}
