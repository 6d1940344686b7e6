/*
 * Stored with ORMLite as a table of brands, with every field a column, and also Serializable for
 * passing between screens.
 */
package com.lorrelix.homeinn.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable

@DatabaseTable
class Brand : Serializable {
    @DatabaseField var category: String = ""
    @DatabaseField var code: String = ""
    @DatabaseField var icon: String = ""
    /**
     * id is a plain column, not marked as the ORMLite id, so its value is stored as given.
     */
    @DatabaseField var id: Int = 0
    @DatabaseField var name: String = ""
    @DatabaseField var picture: String = ""
    @DatabaseField var redirect_url: String = ""
}
