/*
 * Holds an airport transfer order: its two places, start time, status and contact.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class AirportTpOrder : Serializable {
    var contact: Contact? = null
    var end_place: String = ""
    var order_no: String = ""
    var start_place: String = ""
    var start_time: String = ""
    var status: String = ""

    class Contact : Serializable {
        var name: String = ""
        /**
         * tel is nullable, unlike the other contact strings.
         */
        var tel: String? = null
        var url: String = ""
    }
}
