/*
 * Reads brands, filters and service codes from JSON saved in Store on each call and turns them
 * into model objects. Nothing is cached, so newly saved data shows on the next call.
 */
package com.lorrelix.homeinn.data

import android.content.Context
import com.lorrelix.homeinn.model.Brand
import com.lorrelix.homeinn.model.Filter

/** Brands by category (from the stored brand list), hotel filters and the service icon registry. */
object BrandRepository {
    private fun brands(): List<Brand> {
        // A missing list, or a "brands" value that is not an array, gives an empty list.
        val array = Store.getJson("brand_list").get("brands")?.takeIf { it.isJsonArray } ?: return emptyList()
        return Store.gson.fromJson(array, Array<Brand>::class.java).toList()
    }

    /** One brand per category, in list order ([type] 0: all brands). */
    @JvmStatic fun getCategories(context: Context, type: Int): List<Brand> = brands().distinctBy { it.category }

    /**
     * Exact category match, kept in list order.
     */
    @JvmStatic fun getBrandsByCategory(context: Context, category: String, type: Int): List<Brand> =
            brands().filter { it.category == category }

    /** The hotel list filters of the home data ("filters"). */
    @JvmStatic fun getFilters(): List<Filter> {
        val array = Store.getJson("home_data").get("filters")?.takeIf { it.isJsonArray } ?: return emptyList()
        return Store.gson.fromJson(array, Array<Filter>::class.java).toList()
    }

    class ServiceIcon(val iconRes: Int, val nameRes: Int)

    /** Service code to its bundled icon and name (drawable/string "service_<code>"), for the codes the app has art for. */
    @JvmStatic fun serviceMap(): Map<String, ServiceIcon> {
        val context = Store.context()
        val map = HashMap<String, ServiceIcon>()
        /**
         * Every key except "version" is a service code. getIdentifier returns 0 for a missing
         * resource, so codes without a drawable are left out, while nameRes can still be 0 when
         * only the string is absent.
         */
        Store.getJson("service_data").keySet().filter { it != "version" }.forEach {
            val icon = context.resources.getIdentifier("service_$it", "drawable", context.packageName)
            val name = context.resources.getIdentifier("service_$it", "string", context.packageName)
            if (icon != 0) map[it] = ServiceIcon(icon, name)
        }
        return map
    }
}
