/*
 * Reads the stored cities array, the same {"cities":[...]} object that CityRepository.saveCities
 * writes, and turns an entry into a City through Store.gson. Brands come from CityRepository.
 * CityLoader is the entry point that accepts a null context and substitutes Store.context().
 */
package com.lorrelix.homeinn.util

import android.content.Context
import com.lorrelix.homeinn.data.Store
import com.lorrelix.homeinn.model.Brand
import com.lorrelix.homeinn.model.City

/** City and brand lookups of the brand search screen, from the stored city and brand lists. */
object CityHelper {
    /** The city with [code]; with [fallback], the first stored city when there is none. */
    @JvmStatic fun findCity(context: Context, code: String?, fallback: Boolean): City? {
        val all = Store.getJson("cities").getAsJsonArray("cities") ?: return null
        // With no stored array the result is null, even with fallback; with fallback, an unknown
        // code yields the first entry in stored order.
        val match = all.firstOrNull { it.isJsonObject && it.asJsonObject.get("code")?.asString == code }
                ?: if (fallback) all.firstOrNull() else null
        return match?.let { Store.gson.fromJson(it, City::class.java) }
    }

    /** The brand whose code is [code] (a homeinn://<brand> link's host). */
    @JvmStatic fun findBrand(context: Context, code: String?): Brand? =
            CityRepository.findBrandByCode(context, code)
}

object CityLoader {
    @JvmStatic fun loadCity(context: Context?, code: String?, fallback: Boolean): City? =
            CityHelper.findCity(context ?: Store.context(), code, fallback)
}
