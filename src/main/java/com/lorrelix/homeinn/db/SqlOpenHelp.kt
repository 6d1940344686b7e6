/*
 * Sets up the app's local SQLite database through ORMLite. onCreate builds one table per model
 * class. onUpgrade runs when the stored schema version is below the constructor's version. It
 * drops every table except the hotel history one, then calls onCreate to rebuild them. An
 * SQLException in either method is printed and swallowed rather than passed to the caller.
 */
package com.lorrelix.homeinn.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.TableUtils
import com.lorrelix.homeinn.model.Brand
import com.lorrelix.homeinn.model.City
import com.lorrelix.homeinn.model.City2
import com.lorrelix.homeinn.model.City3
import com.lorrelix.homeinn.model.CouponCity
import com.lorrelix.homeinn.model.District
import com.lorrelix.homeinn.model.HotelHistoryItem
import com.lorrelix.homeinn.model.Hotel2
import com.lorrelix.homeinn.model.HotelItem
import com.lorrelix.homeinn.model.Poi
import com.lorrelix.homeinn.model.Province
import com.lorrelix.homeinn.model.ScoreItem
import com.lorrelix.homeinn.model.CouponItem
import com.lorrelix.homeinn.model.Hotel3
import java.sql.SQLException

/**
 * The database file is "HomeInn.db" at schema version 64. Raising that number makes
 * SQLiteOpenHelper call onUpgrade on devices that hold an older version. The null cursor factory
 * means default cursors are used.
 */
class SqlOpenHelp(context: Context): OrmLiteSqliteOpenHelper(context, "HomeInn.db", null, 64){
    override fun onCreate(db: SQLiteDatabase, connectionSource: ConnectionSource) {
        try {
            // Using createTableIfNotExists lets onUpgrade call this method again without failing
            // on tables it kept.
            TableUtils.createTableIfNotExists(connectionSource, City3::class.java)
            TableUtils.createTableIfNotExists(connectionSource, HotelItem::class.java)
            TableUtils.createTableIfNotExists(connectionSource, Province::class.java)
            TableUtils.createTableIfNotExists(connectionSource, City2::class.java)
            TableUtils.createTableIfNotExists(connectionSource, District::class.java)
            TableUtils.createTableIfNotExists(connectionSource, ScoreItem::class.java)
            TableUtils.createTableIfNotExists(connectionSource, Brand::class.java)
            // This table survives upgrades, so an existing table keeps its old columns; fields
            // later added to HotelHistoryItem are not added to it here.
            TableUtils.createTableIfNotExists(connectionSource, HotelHistoryItem::class.java)
            TableUtils.createTableIfNotExists(connectionSource, CouponItem::class.java)
            TableUtils.createTableIfNotExists(connectionSource, City::class.java)
            TableUtils.createTableIfNotExists(connectionSource, Hotel2::class.java)
            TableUtils.createTableIfNotExists(connectionSource, Poi::class.java)
            TableUtils.createTableIfNotExists(connectionSource, CouponCity::class.java)
            TableUtils.createTableIfNotExists(connectionSource, Hotel3::class.java)

        } catch (e: SQLException) {
            // An SQLException stops the remaining creates, so tables listed after the failing one
            // stay missing while the app carries on.
            e.printStackTrace()
        }
    }

    // The hotel history table is kept across upgrades; all other tables are rebuilt.
    override fun onUpgrade(db: SQLiteDatabase, cs: ConnectionSource, oldVersion: Int, newVersion: Int) {
        try {
            // The true argument ignores drop errors, e.g. for a table that did not exist in the
            // older installed version.
            TableUtils.dropTable<HotelItem, Int>(cs, HotelItem::class.java, true)
            TableUtils.dropTable<City3, Int>(cs, City3::class.java, true)
            TableUtils.dropTable<Province, Int>(cs, Province::class.java, true)
            TableUtils.dropTable<City2, Int>(cs, City2::class.java, true)
            TableUtils.dropTable<District, Int>(cs, District::class.java, true)
            TableUtils.dropTable<ScoreItem, Int>(cs, ScoreItem::class.java, true)
            TableUtils.dropTable<Brand, Int>(cs, Brand::class.java, true)
            TableUtils.dropTable<City, Int>(cs, City::class.java, true)
            TableUtils.dropTable<Hotel2, Int>(cs, Hotel2::class.java, true)
            TableUtils.dropTable<Poi, Int>(cs, Poi::class.java,true)
            TableUtils.dropTable<CouponItem, Int>(cs, CouponItem::class.java, true)
            TableUtils.dropTable<CouponCity, Int>(cs, CouponCity::class.java,true)
            TableUtils.dropTable<Hotel3, Int>(cs, Hotel3::class.java,true)
            // Recreates the dropped tables using the helper's own connectionSource field. The kept
            // history table is skipped by the if-not-exists check.
            onCreate(db, connectionSource)
        } catch (e: SQLException) {
            // A failure midway leaves some tables dropped but not rebuilt. Because the exception
            // is swallowed, the upgrade still counts as done and the new version is recorded.
            e.printStackTrace()
        }

    }

    companion object {
    }
}
