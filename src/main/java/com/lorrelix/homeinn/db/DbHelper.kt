/*
 * Gives the ORMLite helper SqlOpenHelp two other names and keeps one process-wide helper in
 * CityHelper. It also serves three city lists: coupon cities in the CouponCity table, and train or
 * plane cities stored as JSON text in Store under one key per kind. CityHelper.getInstance opens
 * the helper on first use, so callers need not call init first.
 */
package com.lorrelix.homeinn.db

import android.content.Context
import com.j256.ormlite.android.apptools.OpenHelperManager
import com.lorrelix.homeinn.model.City
import com.lorrelix.homeinn.model.CouponCity

/** The app's database is [SqlOpenHelp]; these are the names the application classes open it by. */
typealias DbHelper = SqlOpenHelp
typealias DatabaseHelper = SqlOpenHelp

/** The shared open database, opened once when the app starts. */
class CityHelper private constructor(val helper: SqlOpenHelp) {
    companion object {
        private var instance: CityHelper? = null

        /**
         * Synchronized on the companion so that two threads starting together still open only one
         * helper.
         */
        @JvmStatic
        @Synchronized
        fun init(context: Context) {
            // Using the application context keeps the helper from holding on to an Activity.
            if (instance == null) instance = CityHelper(OpenHelperManager.getHelper(context.applicationContext, SqlOpenHelp::class.java))
        }

        @JvmStatic
        fun getInstance(context: Context): CityHelper? {
            init(context)
            return instance
        }
    }
}

class DatabaseHolder {
    object DatabaseInitializer {
        /**
         * Lets Java start the database as DatabaseHolder.DatabaseInitializer.initialize(context).
         */
        @JvmStatic fun initialize(context: Context) = CityHelper.init(context)
    }
}

/** The cities where coupons can be used, cached in the CouponCity table. */
class CityHelper2(context: Context) {
    private val dao = OpenHelperManager.getHelper(context, SqlOpenHelp::class.java).getDao<com.j256.ormlite.dao.Dao<CouponCity, Any>, CouponCity>(CouponCity::class.java)

    /**
     * Every read queries the whole table, and searchCities filters that result in memory.
     */
    val cities: List<CouponCity> get() = dao.queryForAll()

    fun saveCities(list: List<CouponCity>) {
        // The old rows are deleted first, so an empty list leaves the table empty.
        dao.deleteBuilder().delete()
        list.forEach { dao.create(it) }
    }

    /**
     * Substring match, case-sensitive.
     */
    fun searchCities(text: String): List<CouponCity> = cities.filter { it.name.contains(text) }
}

/** The train or plane cities of one kind, as the server's data {"cities":[{code,name,version}]} last sent them. */
class CityHelper3(context: Context) {
    init {
        com.lorrelix.homeinn.data.Store.init(context)
    }

    fun getCities(kind: String): List<City> =
            com.lorrelix.homeinn.data.Store.getObject("traffic_cities_$kind", Array<City>::class.java)?.toList() ?: emptyList()

    fun saveCities(data: com.google.gson.JsonObject?, kind: String) {
        // Data without a "cities" array returns early and keeps the list already stored for that
        // kind.
        val array = data?.get("cities")?.takeIf { it.isJsonArray } ?: return
        com.lorrelix.homeinn.data.Store.putString("traffic_cities_$kind", array.toString())
    }

    /**
     * Matches the text anywhere in the name or code, so an empty text returns every city.
     */
    fun searchCities(text: String, kind: String): List<City> = getCities(kind).filter { it.name.contains(text) || it.code.contains(text) }
}
