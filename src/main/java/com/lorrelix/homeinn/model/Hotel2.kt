/*
 * Maps a hotel's brand, category, code, name and coordinates to an ORMLite table named after the
 * class, one column per field.
 */
package com.lorrelix.homeinn.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable

/**
 * No field is marked as id, so ORMLite can insert and query rows but cannot update, delete or look
 * them up by id.
 */
@DatabaseTable
class Hotel2 : Serializable {
    @DatabaseField var brand: String = ""
    @DatabaseField var brand_category: String = ""
    @DatabaseField var hotel_code: String = ""
    @DatabaseField var lat: Double = 0.0
    @DatabaseField var lng: Double = 0.0
    @DatabaseField var name: String = ""
}
