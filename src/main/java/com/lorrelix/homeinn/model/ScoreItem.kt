/*
 * Maps an item with code, name, image, score and link to an ORMLite table; android_url and
 * redirect_type are the only columns that may hold null.
 */
package com.lorrelix.homeinn.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable

@DatabaseTable
class ScoreItem : Serializable {
    @DatabaseField var android_url: String? = null
    @DatabaseField var code: String = ""
    @DatabaseField var image: String = ""
    @DatabaseField var name: String = ""
    @DatabaseField var redirect_type: String? = null
    @DatabaseField var score: Int = 0
}
