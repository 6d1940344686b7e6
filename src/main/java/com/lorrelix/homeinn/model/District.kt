/*
 * Stored with ORMLite with only districtname as a column.
 */
package com.lorrelix.homeinn.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable

@DatabaseTable
class District : Serializable {
    @DatabaseField var districtname: String = ""
    var city_id: Int = 0
}
