/*
 * Holds one invoice's header, tax code, bank, address, phone and Int type; invoice_id alone may be
 * null.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class Invoice : Serializable {
    var address: String = ""
    var bank_acc: String = ""
    var bank_name: String = ""
    var invoice_head: String = ""
    var invoice_id: String? = null
    var mobile: String = ""
    var tax_code: String = ""
    var type: Int = 0
}
