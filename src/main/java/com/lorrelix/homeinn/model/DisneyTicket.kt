package com.lorrelix.homeinn.model

import java.io.Serializable

class DisneyTicket : Serializable {
    var prices: Array<Ticket> = arrayOf()

    class Ticket : Serializable
}
