/*
 * Gathers the stateless helpers that the rest of the app calls statically. Most public names are
 * aliases that forward to one implementation, so a change to that implementation reaches every
 * alias. Store is the only state touched: it keeps the generated device id and supplies the Gson
 * instance that isBookable, parseRooms and merge use to view arbitrary objects as JSON trees. Date
 * helpers copy Calendars and cut them to midnight with toDate, which DateManager and daysBetween
 * rely on for whole-day comparisons.
 */
package com.lorrelix.homeinn.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.text.Html
import android.text.Spanned
import android.util.Base64
import android.util.Log
import android.view.View
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.lorrelix.homeinn.data.Store
import com.lorrelix.homeinn.model.City3
import com.lorrelix.homeinn.model.Coupon
import com.lorrelix.homeinn.model.DailyPrices
import com.lorrelix.homeinn.util.location.LocationInfo
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The app's static helpers: dates, device and app info, field encoding, masks, checks, logging. */
object Utils {
    /**
     * Tag on every line written by log and logError.
     */
    private const val TAG = "homeinns"

    // --- logging ---
    @JvmStatic fun log(msg: String?) { Log.d(TAG, msg ?: "null") }
    /**
     * logD, debugLog, printLog and logMessage all log at debug level, the same as log.
     */
    @JvmStatic fun logD(msg: String?) = log(msg)
    @JvmStatic fun debugLog(msg: String?) = log(msg)
    @JvmStatic fun printLog(msg: String?) = log(msg)
    @JvmStatic fun logMessage(msg: String?) = log(msg)
    @JvmStatic fun logError(msg: String?) { Log.e(TAG, msg ?: "null") }

    // --- encoding: standard Base64 of the UTF-8 text (the server decodes it the same way) ---
    @JvmStatic fun encode(text: String?): String = Base64.encodeToString((text ?: "").toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    /**
     * encrypt, getPubPar and encodeParams return exactly what encode returns; null input is
     * treated as empty text.
     */
    @JvmStatic fun encrypt(text: String?): String = encode(text)
    @JvmStatic fun getPubPar(text: String?): String = encode(text)
    @JvmStatic fun encodeParams(text: String?): String = encode(text)
    /** A card number as sent inside a signed parameter: the number itself, trimmed. */
    @JvmStatic fun encodePubPar(text: String?): String = (text ?: "").trim()

    // --- app and device ---
    /** A meta-data value of the manifest's application ("" when absent). */
    @JvmStatic fun getMetaData(context: Context, key: String): String = try {
        // GET_META_DATA is needed for metaData to be filled in; a lookup failure or a missing
        // bundle or key all give "".
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData?.get(key)?.toString() ?: ""
    } catch (e: Exception) { "" }

    @JvmStatic fun getConfigValue(context: Context, key: String): String = getMetaData(context, key)

    @JvmStatic fun getAppVersion(context: Context): String = try {
        // versionName may be null, and then "" is returned, as on a lookup failure.
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: Exception) { "" }

    /**
     * A null context gives "" instead of a call that needs a Context.
     */
    @JvmStatic fun appVersion(context: Context?): String = if (context == null) "" else getAppVersion(context)
    @JvmStatic fun getVersion(context: Context): String = getAppVersion(context)
    @JvmStatic fun getVersionName(context: Context): String = getAppVersion(context)
    @JvmStatic fun getAppVersionName(context: Context?): String = appVersion(context)

    /**
     * "Android " followed by the system release string.
     */
    @JvmStatic fun getOs(): String = "Android " + Build.VERSION.RELEASE
    @JvmStatic fun getOsName(): String = getOs()
    @JvmStatic fun osName(): String = getOs()

    /** A stable id of this install: the Android id, else one made once and kept. */
    @SuppressLint("HardwareIds")
    @JvmStatic fun getDeviceId(context: Context?): String {
        // Reading ANDROID_ID needs a Context; a null context goes straight to the stored fallback.
        val androidId = context?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) }
        if (!androidId.isNullOrEmpty()) return androidId
        // The generated UUID is saved under "device_id", so later calls that find no Android id
        // return the same value.
        var id = Store.getString("device_id")
        if (id.isEmpty()) {
            id = java.util.UUID.randomUUID().toString()
            Store.putString("device_id", id)
        }
        return id
    }

    @JvmStatic fun deviceId(context: Context?): String = getDeviceId(context)
    @JvmStatic fun getUniqId(context: Context?): String = getDeviceId(context)
    @JvmStatic fun getUniqueId(context: Context?): String = getDeviceId(context)
    @JvmStatic fun uniqueId(context: Context?): String = getDeviceId(context)
    @JvmStatic fun getCode(context: Context?): String = getDeviceId(context)

    @JvmStatic fun isNetworkConnected(context: Context): Boolean {
        // With no active network, activeNetworkInfo is null and the result is false.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return cm?.activeNetworkInfo?.isConnected == true
    }

    /**
     * getPackageInfo throws when the package is absent, and that is turned into false.
     */
    private fun isInstalled(context: Context, pkg: String): Boolean = try {
        context.packageManager.getPackageInfo(pkg, 0); true
    } catch (e: Exception) { false }

    /**
     * A null context counts as not installed.
     */
    @JvmStatic fun isAlipayInstalled(context: Context?): Boolean = context != null && isInstalled(context, "com.eg.android.AlipayGphone")
    @JvmStatic fun isAmapInstalled(context: Context): Boolean = isInstalled(context, "com.autonavi.minimap")
    @JvmStatic fun isBaiduMapInstalled(context: Context): Boolean = isInstalled(context, "com.baidu.BaiduMap")

    @JvmStatic fun setLightStatusBar(light: Boolean, decor: View) {
        // The light status bar flag exists from API 23; on older versions the decor is left
        // unchanged, and only this one bit is set or cleared.
        if (Build.VERSION.SDK_INT >= 23) {
            decor.systemUiVisibility = if (light) decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            else decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }

    // --- text ---
    @Suppress("DEPRECATION")
    @JvmStatic fun html(text: String?): Spanned = Html.fromHtml(text ?: "")
    @JvmStatic fun parseText(text: String?): Spanned = html(text)
    @JvmStatic fun formatHint(text: String?): Spanned = html(text)
    @JvmStatic fun formatText(text: String?): Spanned = html(text)

    /** Characters from start up to (not including) end become '*': (3, 7, "13812345678") gives "138****5678". */
    @JvmStatic fun shadeString(start: Int, end: Int, word: String?): String {
        // Start is clamped to [0, length] and end to [start, length], so bad bounds never throw;
        // for example, (5, 2, "abcdef") gives s=5 and e=5, and the word comes back unmasked.
        val w = word ?: return ""
        val s = start.coerceIn(0, w.length)
        val e = end.coerceIn(s, w.length)
        return w.substring(0, s) + "*".repeat(e - s) + w.substring(e)
    }

    @JvmStatic fun mask(start: Int, end: Int, word: String?): String = shadeString(start, end, word)
    @JvmStatic fun maskPhone(start: Int, end: Int, word: String?): String = shadeString(start, end, word)

    /** Keeps the first [head] and last [tail] characters and masks the rest with [mark]. */
    @JvmStatic fun mask(word: String?, head: Int, tail: Int, mark: String): String {
        val w = word ?: return ""
        // A word no longer than head+tail comes back unmasked; ("13812345678", 3, 4, "*") masks
        // 11-3-4=4 characters to give "138****5678".
        if (w.length <= head + tail) return w
        return w.substring(0, head) + mark.repeat(w.length - head - tail) + w.substring(w.length - tail)
    }

    // --- checks ---
    private val idCard = Regex("^\\d{17}[\\dXx]$|^\\d{15}$")
    @JvmStatic fun isValidIdCard(code: String?): Boolean = code != null && idCard.matches(code.trim())
    @JvmStatic fun isValidCtf(code: String?): Boolean = isValidIdCard(code)
    @JvmStatic fun isValidCredential(code: String?): Boolean = isValidIdCard(code)

    /** A name holds only Chinese characters, letters, spaces and dots. */
    @JvmStatic fun isValid(name: String?): Boolean = name != null && name.isNotBlank() && Regex("^[\\u4e00-\\u9fa5A-Za-z ·.]+$").matches(name)
    @JvmStatic fun isInvalidName(name: String?): Boolean = !isValid(name)
    @JvmStatic fun isNameInvalid(name: String?): Boolean = !isValid(name)

    // --- dates ---
    @JvmStatic fun getDateString(calendar: Calendar?, pattern: String): String =
            if (calendar == null) "" else SimpleDateFormat(pattern, Locale.CHINA).format(calendar.time)
    /**
     * Defaults to "yyyy-MM-dd" when no pattern is given; a null calendar gives "".
     */
    @JvmStatic fun format(calendar: Calendar?, pattern: String = "yyyy-MM-dd"): String = getDateString(calendar, pattern)
    @JvmStatic fun formatDate(calendar: Calendar?, pattern: String): String = getDateString(calendar, pattern)
    /** A text resource with markup, ready for a TextView. */
    @JvmStatic fun format(text: String?): Spanned = html(text)

    /** The date in [text] read with [pattern]; today when it can't be read. */
    @JvmStatic fun parseDate(text: String?, pattern: String): Calendar {
        val c = Calendar.getInstance()
        try {
            // A parse that returns null or throws leaves c at the current time of day, not at
            // midnight.
            SimpleDateFormat(pattern, Locale.CHINA).parse(text ?: "")?.let { c.time = it }
        } catch (e: Exception) {
        }
        return c
    }

    @JvmStatic fun parseCalendar(text: String?, pattern: String): Calendar = parseDate(text, pattern)
    @JvmStatic fun getStringDate(text: String?, pattern: String): Calendar = parseDate(text, pattern)

    /** The day only (time set to 00:00:00.000). */
    @JvmStatic fun toDate(calendar: Calendar): Calendar = (calendar.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }

    /**
     * Works on a clone, so the caller's Calendar keeps its date.
     */
    @JvmStatic fun previousDay(calendar: Calendar): Calendar = (calendar.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, -1) }

    /** Whole days from [start] to [end] by calendar date (negative when end is earlier). */
    @JvmStatic fun daysBetween(start: Calendar?, end: Calendar?): Int =
            if (start == null || end == null) 0
            else Math.round((toDate(end).timeInMillis - toDate(start).timeInMillis) / 86400000.0).toInt()
    /** Days between two "yyyy-MM-dd" dates. */
    @JvmStatic fun daysBetween(start: String?, end: String?): Int = daysBetween(parseDate(start, "yyyy-MM-dd"), parseDate(end, "yyyy-MM-dd"))
    @JvmStatic fun getDayCount(start: Calendar?, end: Calendar?): Int = daysBetween(start, end)

    // --- places ---
    /** Metres between two points (haversine). */
    @JvmStatic fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Float {
        // r is the Earth's equatorial radius in metres, which gives the result in metres.
        val r = 6378137.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2)
        // Example: the same longitude one degree of latitude apart gives a = sin²(0.5°) and a
        // result of about r·π/180 ≈ 111319 m.
        return (2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))).toFloat()
    }

    @JvmStatic fun getDistance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Float = distance(lat1, lng1, lat2, lng2)

    /**
     * Names match exactly or when either is a prefix of the other, so "Beijing City" matches a
     * city named "Beijing".
     */
    @JvmStatic fun isSameCity(cityName: String?, city: City3?): Boolean =
            !cityName.isNullOrEmpty() && city != null && (city.name == cityName || cityName.startsWith(city.name) || city.name.startsWith(cityName))

    /** The location fix lies in [city] (same city name or code). */
    @JvmStatic fun isLocationInCity(location: LocationInfo?, city: City3?): Boolean =
            location != null && city != null && ((location.code.isNotEmpty() && location.code == city.code) || isSameCity(location.city, city))

    /**
     * The !! cannot fail, because isLocationInCity is true only for a non-null location; zero on
     * both coordinates means no real fix.
     */
    @JvmStatic fun isLocationUsable(location: LocationInfo?, city: City3?): Boolean =
            isLocationInCity(location, city) && (location!!.lat != 0.0 || location.lng != 0.0)

    /** A map marker: the brand icon (when there is one) with the price under it; grey when not bookable. */
    @JvmStatic fun createMarkerBitmap(context: Context, icon: Bitmap?, price: Any?, enable: Boolean): Bitmap {
        // Sizes are given in dp and scaled by density, so the marker looks the same on every
        // screen.
        val density = context.resources.displayMetrics.density
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12 * density; color = Color.WHITE }
        val text = "¥" + (price ?: "")
        // The width is the larger of the text plus 12dp of padding and the icon width; the height
        // is a 24dp price strip under the icon. For example, at density 2 with no icon, h is 48.
        val w = Math.max(paint.measureText(text).toInt() + (12 * density).toInt(), icon?.width ?: 0)
        val h = (24 * density).toInt() + (icon?.height ?: 0)
        // Each side is at least 1 px, because createBitmap rejects zero sizes.
        val bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The icon is centred horizontally at the top, and the price strip starts right below it.
        icon?.let { canvas.drawBitmap(it, ((w - it.width) / 2).toFloat(), 0f, null) }
        val top = (icon?.height ?: 0).toFloat()
        canvas.drawRect(0f, top, w.toFloat(), h.toFloat(), Paint().apply { color = if (enable) Color.rgb(0xE6, 0x3C, 0x3C) else Color.GRAY })
        // Text starts 6dp from the left with its baseline 17dp below the top of the strip.
        canvas.drawText(text, 6 * density, top + 17 * density, paint)
        return bitmap
    }

    /**
     * A timed product (hour or wee-hour room) can be booked now: the current time lies within its
     * "start_time"-"end_time" (HH:mm) window; one without a window always can.
     */
    @JvmStatic fun isBookable(item: Any?): Boolean {
        // Any item becomes a JSON tree through Gson; null, a non-object, or a missing or
        // non-primitive time all count as bookable.
        val json = item?.let { Store.gson.toJsonTree(it) }?.takeIf { it.isJsonObject }?.asJsonObject ?: return true
        val start = json.get("start_time")?.takeIf { it.isJsonPrimitive }?.asString ?: return true
        val end = json.get("end_time")?.takeIf { it.isJsonPrimitive }?.asString ?: return true
        val now = getDateString(Calendar.getInstance(), "HH:mm")
        // Zero-padded HH:mm strings sort in time order, so plain string comparison works, and the
        // end is exclusive. For a window that crosses midnight, such as start "22:00" and end
        // "06:00", "23:30" and "05:00" match and "12:00" does not.
        return if (start <= end) now >= start && now < end else now >= start || now < end
    }

    /** The rooms of a room-selection answer ("rooms"), null when it has none. */
    @JvmStatic fun parseRooms(data: JsonObject?): List<com.lorrelix.homeinn.model.SelRoom>? {
        // A missing or non-array "rooms" gives null; an empty array gives an empty list.
        val rooms = data?.get("rooms")?.takeIf { it.isJsonArray } ?: return null
        return Store.gson.fromJson(rooms, Array<com.lorrelix.homeinn.model.SelRoom>::class.java).toList()
    }

    // --- users ---
    /**
     * Merges [fresh] over [stored] (mode 0): every field the fresh record carries replaces the
     * stored one, and stored fields it lacks are kept.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun <T> merge(stored: Any?, fresh: T, mode: Int): T {
        // A null fresh value is returned as it is; with nothing stored there is nothing to merge.
        if (fresh == null) return fresh
        if (stored == null) return fresh
        val base: JsonElement = Store.gson.toJsonTree(stored)
        val top: JsonElement = Store.gson.toJsonTree(fresh)
        // When either side is not a JSON object, fresh wins outright.
        if (!base.isJsonObject || !top.isJsonObject) return fresh
        val out = JsonObject()
        base.asJsonObject.entrySet().forEach { out.add(it.key, it.value) }
        // Stored entries go in first and fresh ones overwrite them, skipping JSON nulls. For
        // example, stored {name:"A", phone:"1"} and fresh {phone:"2"} give {name:"A", phone:"2"}.
        top.asJsonObject.entrySet().forEach { if (!it.value.isJsonNull) out.add(it.key, it.value) }
        // The result is rebuilt as fresh's runtime class, so stored fields that class lacks are
        // not kept; Gson ignores unknown names.
        return Store.gson.fromJson(out, (fresh as Any).javaClass) as T
    }

    @JvmStatic fun <T> mergeUser(stored: Any?, fresh: T, mode: Int): T = merge(stored, fresh, mode)
    @JvmStatic fun <T> mergeUserInfo(stored: Any?, fresh: T, mode: Int): T = merge(stored, fresh, mode)

    /** The booking form's one-coupon-a-night offer: the nights, in order. */
    @JvmStatic fun getCouponDates(coupons: Array<DailyPrices.DateCoupon>): ArrayList<String> = ArrayList(coupons.map { it.date })
    /** The ticket numbers offered for each night. */
    @JvmStatic fun getDateTickets(coupons: Array<DailyPrices.DateCoupon>): HashMap<String, Array<String>> =
            HashMap(coupons.associate { d -> d.date to d.tickets.map { it.ticket_no }.toTypedArray() })
    /** Every offered ticket by its number, once even when several nights offer it. */
    @JvmStatic fun getCouponMap(coupons: Array<DailyPrices.DateCoupon>): HashMap<String, Coupon> =
            HashMap<String, Coupon>().apply { coupons.forEach { d -> d.tickets.forEach { put(it.ticket_no, it) } } }
}
