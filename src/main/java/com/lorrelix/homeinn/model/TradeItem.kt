package com.lorrelix.homeinn.model

import java.io.Serializable

class TradeItem : Serializable {
    var log_seq: String = ""
    var new_value: Int = 0
}
