/*
 * Keeps each list as JSON text in Store and rebuilds typed objects on every read. list fetches one
 * array field and drops non-object entries, while the str and to helpers read text fields and
 * convert through Gson. Nothing is cached, so each lookup parses the stored list again and scans
 * it from the start, and the first match in stored order wins. Hotel and POI history goes through
 * ORMLite DAOs from SqlOpenHelp, while keyword history is another JSON text in Store.
 */
package com.lorrelix.homeinn.util

import android.content.Context
import android.graphics.Bitmap
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.j256.ormlite.android.apptools.OpenHelperManager
import com.j256.ormlite.dao.Dao
import com.lorrelix.homeinn.data.Store
import com.lorrelix.homeinn.db.SqlOpenHelp
import com.lorrelix.homeinn.model.Brand
import com.lorrelix.homeinn.model.BrandList
import com.lorrelix.homeinn.model.City2
import com.lorrelix.homeinn.model.City3
import com.lorrelix.homeinn.model.CityList
import com.lorrelix.homeinn.model.CountryList
import com.lorrelix.homeinn.model.District
import com.lorrelix.homeinn.model.Hotel2
import com.lorrelix.homeinn.model.HotelHistoryItem
import com.lorrelix.homeinn.model.Poi
import com.lorrelix.homeinn.model.Province

/**
 * Cities, brands and the address picker's provinces/cities/districts, as the server and the
 * bundled assets (city_list, country) deliver them, kept as JSON in the app's preferences; the
 * hotel and POI history in the app's database ([SqlOpenHelp]).
 * Country JSON: {"provinces":[{id,provincename}], "cities":[{id,cityname,province_id,zipcode}], "districts":[{id,districtname,city_id}]}.
 */
object CityRepository {
    /**
     * Returns the object itself, so CityRepository.getInstance() from Java reaches the same single
     * instance.
     */
    @JvmStatic val instance: CityRepository get() = this

    private fun list(key: String, field: String): List<JsonObject> {
        // A missing key or field, or a field that is not an array, yields an empty list rather
        // than null.
        val root: JsonElement = Store.getJson(key).get(field) ?: return emptyList()
        return if (root.isJsonArray) root.asJsonArray.filter { it.isJsonObject }.map { it.asJsonObject } else emptyList()
    }

    /**
     * Missing or non-text values read as an empty string, so lookups compare text and never see
     * null.
     */
    private fun JsonObject.str(k: String): String = get(k)?.takeIf { it.isJsonPrimitive }?.asString ?: ""
    private fun <T> JsonObject.to(type: Class<T>): T = Store.gson.fromJson(this, type)

    // --- hotel cities ---
    @JvmStatic fun saveCities(context: Context, cities: Array<City3>) {
        // Stored as {"cities":[...]} under the key cities, the shape that findByCode,
        // PreferenceManager.getCityCode and CityHelper.findCity read.
        Store.putString("cities", JsonObject().apply { add("cities", Store.gson.toJsonTree(cities)) }.toString())
    }

    /** A city list from the server replaces the stored one when it carries cities. */
    @JvmStatic fun saveCityList(context: Context, cityList: CityList) {
        val cities = cityList.cities
        // A null or empty list keeps the stored cities, so an empty answer never wipes them.
        if (cities != null && cities.isNotEmpty()) saveCities(context, cities)
    }

    @JvmStatic fun getCities(context: Context): List<City3> = list("cities", "cities").map { it.to(City3::class.java) }
    /**
     * Needs both the flag that markLoaded sets and at least one stored city.
     */
    @JvmStatic fun isCityReady(context: Context): Boolean = Store.getBoolean("cities_loaded") && list("cities", "cities").isNotEmpty()
    @JvmStatic fun isCountryReady(context: Context): Boolean = Store.getString("country").isNotEmpty()
    @JvmStatic fun markLoaded(context: Context) = Store.putBoolean("cities_loaded", true)
    fun loadCities(context: Context): List<City3> = getCities(context)

    /**
     * A null or empty code never matches, even against entries whose code is missing.
     */
    @JvmStatic fun findByCode(context: Context, code: String?): City3? =
            list("cities", "cities").firstOrNull { !code.isNullOrEmpty() && it.str("code") == code }?.to(City3::class.java)
    @JvmStatic fun getCityByCode(context: Context, code: String?): City3? = findByCode(context, code)
    /**
     * Uses Store.context() in place of the passed context, so null is accepted.
     */
    @JvmStatic fun findCity(context: Context?, code: String?): City3? = findByCode(Store.context(), code)
    fun findCityByCode(context: Context, code: String): City3? = findByCode(context, code)

    /** The city whose name the located place name starts with ("上海市" finds 上海). */
    @JvmStatic fun findByName(context: Context, name: String?): City3? {
        if (name.isNullOrEmpty()) return null
        // Entries with an empty name are skipped, since an empty prefix would match any name. When
        // two stored names both prefix the query, the earlier one wins.
        return list("cities", "cities").firstOrNull { val n = it.str("name"); n.isNotEmpty() && (n == name || name.startsWith(n)) }
                ?.to(City3::class.java)
    }
    @JvmStatic fun find(context: Context, name: String?): City3? = findByName(context, name)

    // --- brands ---
    @JvmStatic fun saveBrands(context: Context, brandList: BrandList) = Store.putObject("brand_list", brandList)
    private fun brands() = list("brand_list", "brands")
    /**
     * str never returns null, so a null id or code finds no brand.
     */
    @JvmStatic fun findBrandById(context: Context, id: String?): Brand? = brands().firstOrNull { it.str("id") == id }?.to(Brand::class.java)
    @JvmStatic fun findBrandByCode(context: Context, code: String?): Brand? = brands().firstOrNull { it.str("code") == code }?.to(Brand::class.java)
    /** Brand marks are not bundled: map markers show the price alone. */
    @JvmStatic fun getBrandIcon(context: Context, brand: String?): Bitmap? = null

    // --- provinces, cities, districts (address picker) ---
    @JvmStatic fun saveCountries(context: Context, countryList: CountryList?) = Store.putObject("country", countryList)
    private fun country(field: String) = list("country", field)
    @JvmStatic fun getProvinces(context: Context): List<Province> = country("provinces").map { it.to(Province::class.java) }
    /**
     * Ids are compared as text. A province_id stored as 3 matches a provinceId of 3, since both
     * read as "3", while 3.0 reads as "3.0" and matches nothing; a null id becomes the text null.
     */
    @JvmStatic fun getCities(context: Context, provinceId: Any?): List<City2> =
            country("cities").filter { it.str("province_id") == provinceId.toString() }.map { it.to(City2::class.java) }
    @JvmStatic fun getDistricts(context: Context, cityId: Any?): List<District> =
            country("districts").filter { it.str("city_id") == cityId.toString() }.map { it.to(District::class.java) }
    /**
     * Name lookups are exact, with no trimming and no prefix matching as in findByName.
     */
    @JvmStatic fun getProvince(context: Context, name: String?): Province? = country("provinces").firstOrNull { it.str("provincename") == name }?.to(Province::class.java)
    @JvmStatic fun getCity(context: Context, name: String?): City2? = country("cities").firstOrNull { it.str("cityname") == name }?.to(City2::class.java)
    @JvmStatic fun getDistrict(context: Context, name: String?): District? = country("districts").firstOrNull { it.str("districtname") == name }?.to(District::class.java)
    @JvmStatic fun findProvince(context: Context, name: String?): Province? = getProvince(context, name)
    @JvmStatic fun findDistrict(context: Context, name: String?): District? = getDistrict(context, name)

    // --- history (database) ---
    private fun <T> dao(context: Context, type: Class<T>): Dao<T, Any> =
            OpenHelperManager.getHelper(context, SqlOpenHelp::class.java).getDao<Dao<T, Any>, T>(type)

    /**
     * create inserts a new row every time, so visiting a hotel twice gives two history rows.
     */
    @JvmStatic fun addHotelHistory(context: Context, item: HotelHistoryItem) { dao(context, HotelHistoryItem::class.java).create(item) }
    @JvmStatic fun addRecentVisitHotel(context: Context, item: HotelHistoryItem) = addHotelHistory(context, item)
    @JvmStatic fun saveHotelHistory(context: Context, item: HotelHistoryItem) = addHotelHistory(context, item)
    /** Newest first. */
    @JvmStatic fun getHotelHistory(context: Context): List<HotelHistoryItem> = dao(context, HotelHistoryItem::class.java).queryForAll().reversed()
    /**
     * A delete builder with no where clause removes every row of the table.
     */
    @JvmStatic fun clearHotelHistory(context: Context) { dao(context, HotelHistoryItem::class.java).deleteBuilder().delete() }

    fun saveHotelHistory(context: Context, hotel: Hotel2) { dao(context, Hotel2::class.java).create(hotel) }
    fun savePoiHistory(context: Context, poi: Poi) { dao(context, Poi::class.java).create(poi) }
    /**
     * reversed turns the queryForAll table order around, as getHotelHistory does.
     */
    fun hotelHistory(context: Context): Array<Hotel2> = dao(context, Hotel2::class.java).queryForAll().reversed().toTypedArray()
    fun poiHistory(context: Context): Array<Poi> = dao(context, Poi::class.java).queryForAll().reversed().toTypedArray()
    fun saveKeywordHistory(context: Context, keyword: String?) {
        if (keyword.isNullOrEmpty()) return
        // The new keyword goes first and its older copy is left out of the rest; for example,
        // stored [b, a] and saving a gives [a, b]. The list has no size limit.
        val words = JsonArray().apply { add(keyword) }
        Store.getJson("keywords").getAsJsonArray("words")?.forEach { if (it.asString != keyword) words.add(it) }
        Store.putString("keywords", JsonObject().apply { add("words", words) }.toString())
    }
    /**
     * Clears the Hotel2 and Poi tables and the keywords; the HotelHistoryItem table is left to
     * clearHotelHistory.
     */
    fun clearHistory(context: Context) {
        dao(context, Hotel2::class.java).deleteBuilder().delete()
        dao(context, Poi::class.java).deleteBuilder().delete()
        Store.remove("keywords")
    }
}
