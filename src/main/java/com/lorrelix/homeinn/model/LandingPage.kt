/*
 * Pairs an optional LandingInfo with a numeric result_code.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class LandingPage : Serializable {
    var landing: LandingInfo? = null
    var result_code: Int = 0
}
