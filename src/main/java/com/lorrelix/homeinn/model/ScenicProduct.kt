/*
 * Describes one product by id, name, address, image and price text.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class ScenicProduct : Serializable {
    var address: String = ""
    var img: String = ""
    var price: String = ""
    var product_id: String = ""
    var product_name: String = ""
}
