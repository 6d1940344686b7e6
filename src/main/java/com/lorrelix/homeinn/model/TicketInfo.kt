/*
 * Holds one ticket order's place, date, type and title, all as Strings, counts included.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class TicketInfo : Serializable {
    var addr: String = ""
    var counts: String = ""
    var day_type: String = ""
    var enter_date: String = ""
    var id: String = ""
    var name: String = ""
    var tickets_type: String = ""
    var title: String = ""
}
