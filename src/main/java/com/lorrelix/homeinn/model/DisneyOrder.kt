/*
 * Holds a ticket order's visitor, date, counts and selected tickets.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class DisneyOrder : Serializable {
    var addr: String = ""
    var counts: Int = 0
    var day_type: String = ""
    var enter_date: String = ""
    var id: String = ""
    var name: String = ""
    var phone: String = ""
    /**
     * Maps each chosen Ticket to its count. Ticket keeps Object's equals and hashCode, so keys
     * match only the same instance.
     */
    var selTicket: HashMap<DisneyTicket.Ticket, Int> = HashMap()
    var tickets_type: String = ""
    var title: String = ""
}
