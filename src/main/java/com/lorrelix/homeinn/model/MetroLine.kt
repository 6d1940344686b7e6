package com.lorrelix.homeinn.model

import java.io.Serializable

class MetroLine : Serializable {
    var alias: String = ""
}
