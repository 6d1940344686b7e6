/*
 * Stores a hotel's code, name, brand and coordinates as an ORMLite row, filled by
 * HotelHistoryConverter.
 */
package com.lorrelix.homeinn.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable

/**
 * There is no id and no unique column, so inserting the same hotel twice gives two rows, and rows
 * cannot be updated or deleted by id.
 */
@DatabaseTable
class HotelHistoryItem : Serializable {
    @DatabaseField var hotel_code: String = ""
    @DatabaseField var name: String = ""
    @DatabaseField var brand: String = ""
    @DatabaseField var lat: Double = 0.0
    @DatabaseField var lng: Double = 0.0
}
