/*
 * Holds a member's card level, nights and contact fields, plus two private values.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class ActInfo : Serializable {
    var card_level: Int = 0
    var next_level_nights: String = ""
    var down_expire_date: String = ""
    var phone: String = ""
    private var ctf_code: String = ""
    private var name: String = ""

    /**
     * The private fields have getters but no setters, so callers can read them but not assign
     * them.
     */
    fun getCtf_code(): String = ctf_code

    fun getName(): String = name
}
