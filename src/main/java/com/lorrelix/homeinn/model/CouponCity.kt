/*
 * Extends City with a pinyin column, keeping City's columns.
 */
package com.lorrelix.homeinn.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/** A city of the coupon hotel list; a City, so the city picker list shows both kinds. */
@DatabaseTable
class CouponCity : City() {
    @DatabaseField var pinyin: String = ""
}
