/*
 * Maps an ORMLite table that has only a single generated key column.
 */
package com.lorrelix.homeinn.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable

/** A table SqlOpenHelp creates and drops (no caller stores rows in it); ORMLite needs at least one field. */
@DatabaseTable
class CouponItem : Serializable {
    /**
     * With generatedId, ORMLite assigns the key when a row is inserted.
     */
    @DatabaseField(generatedId = true) var id: Int = 0
}
