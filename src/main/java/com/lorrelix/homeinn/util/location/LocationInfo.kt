/*
 * Holds one location fix as mutable fields that default to empty text and zero coordinates.
 * latitude, longitude and cityName are computed aliases of lat, lng and city with no backing
 * field, so reading or writing either name touches the same value. Gson serializes only backing
 * fields, so just lat, lng and city are stored.
 */
package com.lorrelix.homeinn.util.location

/**
 * The device's last location fix as the app saves it (DataManager.saveLocationInfo): the place
 * names, the matching city (name, code) and the coordinates. An empty one (no fix) has zero
 * coordinates and an empty city.
 */
class LocationInfo {
    var city: String = ""
    var district: String = ""
    var street: String = ""
    var address: String = ""
    var poi: String = ""
    var name: String = ""
    var code: String = ""
    var lat: Double = 0.0
    var lng: Double = 0.0

    var latitude: Double
        get() = lat
        set(v) { lat = v }
    var longitude: Double
        get() = lng
        set(v) { lng = v }
    val cityName: String get() = city
}
