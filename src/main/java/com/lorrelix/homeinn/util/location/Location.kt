/*
 * A mutable holder that Location.from fills from a LocationInfo, copying city, district as area,
 * street, address and coordinates; unset fields default to empty text and zero coordinates.
 */
package com.lorrelix.homeinn.util.location

/** A located place as order forms and the taxi link send it: city, area (district), street, address. */
class Location(
        var city: String? = "",
        var area: String? = "",
        var street: String? = "",
        var address: String? = "",
        var lat: Double = 0.0,
        var lng: Double = 0.0
) {
    /**
     * An empty city counts as no fix, even when coordinates are set.
     */
    companion object {
        /** The saved fix as a Location, null when there is none. */
        fun from(info: LocationInfo?): Location? =
                if (info == null || info.city.isEmpty()) null
                else Location(info.city, info.district, info.street, info.address, info.lat, info.lng)
    }
}
