/*
 * Holds a contact's name, phone, id and certificate fields.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class Contact : Serializable {
    var name: String = ""
    var phone: String = ""
    var id: String = ""
    var ctf_type: String = ""
    var ctf: String = ""
}
