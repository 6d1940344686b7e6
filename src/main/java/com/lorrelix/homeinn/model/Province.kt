/*
 * Maps a province id and name to an ORMLite table.
 */
package com.lorrelix.homeinn.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable

@DatabaseTable
class Province : Serializable {
    /**
     * A plain column, not an ORMLite id, so lookups and updates by id are unavailable.
     */
    @DatabaseField var id: Int = 0
    @DatabaseField var provincename: String = ""
}
