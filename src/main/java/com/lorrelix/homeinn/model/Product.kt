/*
 * Describes one product with its notices, cost and refund text, address, and an optional list of
 * selected Ticket objects.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class Product : Serializable {
    var cost_include: String = ""
    var goods_id: String = ""
    var important_notice: String = ""
    var important_point: String = ""
    var name: String = ""
    var notice: Notice = Notice()
    var refund_rule_notice: String = ""
    /**
     * Each Ticket can point back to a Product; Java serialization writes such a cycle as a
     * back-reference instead of looping.
     */
    var selectedTickets: ArrayList<Ticket>? = null
    var visit_address: String = ""
}
