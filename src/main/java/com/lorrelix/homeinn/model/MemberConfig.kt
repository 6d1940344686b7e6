/*
 * Holds a single version, kept as a String rather than a number.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class MemberConfig : Serializable {
    var version: String = ""
}
