/*
 * Stored with ORMLite as a city table with code, name and version columns.
 */
package com.lorrelix.homeinn.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable

@DatabaseTable
open class City : Serializable {
    @DatabaseField var code: String = ""
    @DatabaseField var name: String = ""
    @DatabaseField var version: String = ""
}
