/*
 * Holds a brand list together with the version string it came with.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class BrandList : Serializable {
    var brands: Array<Brand>? = null
    var version: String = ""
}
