/*
 * Reports whether a saved location fix lies in a city and has non-zero coordinates, by delegating
 * to Utils.isLocationUsable.
 */
package com.lorrelix.homeinn.util

import com.lorrelix.homeinn.model.City3
import com.lorrelix.homeinn.util.location.LocationInfo

object LocationUtils {
    /** The device is in [city], so distance sorting makes sense. */
    @JvmStatic fun isNearCity(location: LocationInfo?, city: City3?): Boolean = Utils.isLocationUsable(location, city)
}
