/*
 * Records one dated change with an Int amount and new_value, a title and a log_seq.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class TradeItem : Serializable {
    var amount: Int = 0
    var date: String = ""
    var log_seq: String = ""
    var new_value: Int = 0
    var title: String = ""
}
