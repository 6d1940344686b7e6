/*
 * Pairs a policy name with its URL; WXSharePolicy holds a list of these.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class PolicyInfo : Serializable {
    var policy_name: String = ""
    var url: String = ""
}
