/*
 * Stored with ORMLite as a city row with id, name and zipcode columns.
 */
package com.lorrelix.homeinn.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable

@DatabaseTable
class City2 : Serializable {
    @DatabaseField var id: Int = 0
    @DatabaseField var cityname: String = ""
    @DatabaseField var zipcode: String = ""
    var province_id: Int = 0
}
