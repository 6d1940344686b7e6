/*
 * Holds a title, a redirect name, terms and policies; the two Lists are read-only and start empty.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class WXSharePolicy : Serializable {
    var act_title: String = ""
    var policies: List<PolicyInfo> = listOf()
    var redirect_name: String = ""
    var terms: List<String> = listOf()
}
