/*
 * Holds the ticket prices, each ticket with a name, description, type and an integer price.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class DisneyTicket : Serializable {
    var prices: Array<Ticket> = arrayOf()

    class Ticket : Serializable {
        var desc: String = ""
        var name: String = ""
        var price: Int = 0
        var type: String = ""
    }
}
