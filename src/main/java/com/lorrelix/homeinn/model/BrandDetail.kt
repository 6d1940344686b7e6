/*
 * Holds a brand's traits, each a title, description and picture; the array is null when absent.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class BrandDetail : Serializable {
    var traits: Array<BrandInfo>? = null

    class BrandInfo : Serializable {
        var desc: String = ""
        var picture: String = ""
        var title: String = ""
    }
}
