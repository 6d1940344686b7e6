/*
 * One card's record; value is numeric while amt stays a string. CardListData and CardPage list
 * these records.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class BalanceInfo : Serializable {
    var amt: String = ""
    var card_attr: String = ""
    var card_no: String = ""
    var date: String = ""
    var pass: String = ""
    var value: Int = 0
}
