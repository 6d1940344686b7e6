/*
 * Stored with ORMLite as a city row with map coordinates, flags and pinyin; CityList carries these
 * rows.
 */
package com.lorrelix.homeinn.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable

@DatabaseTable
class City3 : Serializable {
    @DatabaseField
    @JvmField
    var code: String = ""
    @DatabaseField var gaode_lat: Double = 0.0
    @DatabaseField var gaode_lng: Double = 0.0
    @DatabaseField var has_btg: Boolean = false
    @DatabaseField var isLocated: Boolean = false
    @DatabaseField var name: String = ""
    @DatabaseField var pinyin: String = ""

    fun getCode(): String = code
}
