package com.lorrelix.homeinn.model

import java.io.Serializable

class StrategyDetail : Serializable {
    var days: String = ""
    var name: String = ""
}
