/*
 * Delegates to Utils under several names for each call and holds no state. Only convert, the theme
 * checks and formatDate's pattern default add logic of their own.
 */
package com.lorrelix.homeinn.util

import android.content.Context
import android.text.Spanned
import com.lorrelix.homeinn.data.Store
import com.lorrelix.homeinn.util.location.Location
import java.util.Calendar

/** The helpers of the older sign-in, search and order screens; the same behaviour as [Utils]. */
object AppUtils {
    @JvmStatic fun log(msg: String?) = Utils.log(msg)
    @JvmStatic fun logError(msg: String?) = Utils.logError(msg)

    /**
     * encoded and getPubPar make the same Utils.encode call.
     */
    @JvmStatic fun encoded(text: String?): String = Utils.encode(text)
    @JvmStatic fun getPubPar(text: String?): String = Utils.encode(text)

    @JvmStatic fun getMetaData(context: Context, key: String): String = Utils.getMetaData(context, key)
    @JvmStatic fun getMetaValue(context: Context, key: String): String = Utils.getMetaData(context, key)
    @JvmStatic fun metaData(context: Context, key: String): String = Utils.getMetaData(context, key)
    @JvmStatic fun appVersion(context: Context?): String = Utils.appVersion(context)
    @JvmStatic fun getVersion(context: Context?): String = Utils.appVersion(context)
    @JvmStatic fun getVersionName(context: Context?): String = Utils.appVersion(context)
    @JvmStatic fun versionName(context: Context?): String = Utils.appVersion(context)
    @JvmStatic fun getAppVersionName(context: Context?): String = Utils.appVersion(context)
    @JvmStatic fun getOS(): String = Utils.getOs()
    @JvmStatic fun osName(): String = Utils.getOs()
    @JvmStatic fun deviceId(context: Context?): String = Utils.getDeviceId(context)
    @JvmStatic fun getUniqId(context: Context?): String = Utils.getDeviceId(context)
    @JvmStatic fun getUniqueId(context: Context?): String = Utils.getDeviceId(context)
    @JvmStatic fun isAlipayInstalled(context: Context?): Boolean = Utils.isAlipayInstalled(context)

    @JvmStatic fun formatText(text: String?): Spanned = Utils.html(text)
    @JvmStatic fun formatHtml(text: String?): Spanned = Utils.html(text)
    /**
     * An empty pattern falls back to MM-dd, so formatDate(c, "") gives month and day, such as
     * 03-12.
     */
    @JvmStatic fun formatDate(calendar: Calendar?, pattern: String): String = Utils.getDateString(calendar, pattern.ifEmpty { "MM-dd" })
    @JvmStatic fun daysBetween(start: Calendar, end: Calendar): Int = Utils.daysBetween(start, end)
    /** Nights between two "yyyy-MM-dd" dates. */
    @JvmStatic fun countNights(start: String?, end: String?): Int =
            Utils.daysBetween(Utils.parseDate(start, "yyyy-MM-dd"), Utils.parseDate(end, "yyyy-MM-dd"))
    @JvmStatic fun calculateDistance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Float = Utils.distance(lat1, lng1, lat2, lng2)

    @JvmStatic fun mask(start: Int, end: Int, word: String?): String = Utils.shadeString(start, end, word)
    @JvmStatic fun isValidIdCard(code: String?): Boolean = Utils.isValidIdCard(code)
    /**
     * mode is passed to Utils.merge unchanged, and the result has the type of fresh.
     */
    @JvmStatic fun <T> mergeUser(stored: Any?, fresh: T, mode: Int): T = Utils.merge(stored, fresh, mode)

    /** Coordinates are converted on the fly; nothing to set up. */
    @JvmStatic fun prepare() {}

    /** The place in Baidu coordinates (BD-09) for the taxi link, from the app's GCJ-02 fix. */
    @JvmStatic fun convert(location: Location): Location {
        // x is the longitude and y the latitude. z is the distance from the origin and theta the
        // angle, each nudged by a small sine or cosine term of one coordinate.
        val x = location.lng
        val y = location.lat
        val z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * Math.PI * 3000.0 / 180.0)
        val theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * Math.PI * 3000.0 / 180.0)
        // The point is rebuilt from the nudged polar form: the fifth argument takes the y result
        // plus 0.006, and the sixth takes the x result plus 0.0065. For example, with lat and lng
        // both 0, z is 0, so they come out as 0.006 and 0.0065.
        return Location(location.city, location.area, location.street, location.address,
                z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065)
    }

    // Search button themes: Christmas, New Year's Day and the Spring Festival (from the festival calendar).
    private fun today(pattern: String) = Utils.getDateString(Calendar.getInstance(), pattern)
    @JvmStatic fun isMeryTheme(): Boolean = today("MM-dd") in setOf("12-24", "12-25")
    @JvmStatic fun isNewTheme(): Boolean = today("MM-dd") in setOf("12-31", "01-01")
    /**
     * Looks up today's yyyy-MM-dd key in the stored festivals object; a missing key or a non-text
     * value gives false.
     */
    @JvmStatic fun isYearTheme(): Boolean =
            Store.getJson("festivals").get(today("yyyy-MM-dd"))?.let { it.isJsonPrimitive && it.asString.contains("春节") } == true
}
