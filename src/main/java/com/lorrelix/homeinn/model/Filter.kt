/*
 * Holds a filter's display name and its parameter string.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class Filter : Serializable {
    var name: String = ""
    var parameter: String = ""
}
