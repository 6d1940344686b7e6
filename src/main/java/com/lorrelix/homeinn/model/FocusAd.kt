package com.lorrelix.homeinn.model

import java.io.Serializable

class FocusAd : Serializable {
    var new_photo_big: String = ""
}
