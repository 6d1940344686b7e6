/*
 * Wraps an optional BusService array under the name urls.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class RecommendedService : Serializable {
    var urls: Array<BusService>? = null
}
