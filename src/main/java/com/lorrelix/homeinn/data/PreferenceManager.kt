/*
 * Keeps the app's settings in Store's single preference file under fixed keys, with several
 * getters that are aliases reading the same key. JSON payloads such as home data, service codes
 * and festivals are saved as raw strings and parsed again on every read through Store.getJson, so
 * a missing or broken entry reads as an empty object rather than null. Model objects go through
 * Store.putObject and getObject as Gson text. Nothing is cached in the instance, so any number of
 * PreferenceManager objects see the same values.
 */
package com.lorrelix.homeinn.data

import android.content.Context
import com.google.gson.JsonObject
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Feedback
import com.lorrelix.homeinn.model.MemberConfig

/**
 * App settings and cached server configuration: consent and guide flags, city version, home data,
 * festivals, service codes, the festival loading theme, saved dates and one-off prompts.
 * JSON payloads are kept as strings and read back as objects (empty when missing).
 */
class PreferenceManager(context: Context) {
    /**
     * Gives Store a context to fall back on when the running application cannot be looked up.
     */
    init {
        Store.init(context)
    }

    // --- first run, consent, guide ---
    var isFirstAgree: Boolean
        get() = Store.getBoolean("first_agree")
        set(v) = Store.putBoolean("first_agree", v)
    var isPrivacyAgreed: Boolean
        get() = Store.getBoolean("privacy_agreed")
        set(v) = Store.putBoolean("privacy_agreed", v)
    /**
     * Empty until saveAgreedPrivacyVersion runs; saving null removes the key, which then reads
     * back as empty again.
     */
    val privacyVersion: String get() = Store.getString("privacy_version")
    fun saveAgreedPrivacyVersion(version: String?) = Store.putString("privacy_version", version)
    /**
     * The key is absent on a fresh install, so getBoolean's false default makes the guide show
     * until setGuideShown is called.
     */
    fun shouldShowGuide(): Boolean = !Store.getBoolean("guide_shown")
    fun setGuideShown() = Store.putBoolean("guide_shown", true)
    var isInfoReported: Boolean
        get() = Store.getBoolean("info_reported")
        set(v) = Store.putBoolean("info_reported", v)
    /** The device info was accepted by the server. */
    fun markUpdated() { isInfoReported = true }

    /** The app version last run ("131"), empty on a fresh install. */
    var storedVersion: String
        get() = Store.getString("stored_version")
        set(v) = Store.putString("stored_version", v)
    fun save(updated: Boolean) = Store.putBoolean("version_updated", updated)

    // --- push ---
    fun isPushEnabled(): Boolean = Store.getBoolean("push_enabled", true)
    /**
     * isPushEnabled defaults to true when this has never been called, so push counts as on until
     * the user turns it off.
     */
    fun setPushEnabled(enabled: Boolean) = Store.putBoolean("push_enabled", enabled)
    fun setPushToken(token: String) = Store.putString("push_token", token)

    // --- cities, home data, services, festivals ---
    var cityVersion: String
        get() = Store.getString("city_version")
        set(v) = Store.putString("city_version", v)

    /**
     * Parsed anew on every read, so each call returns a fresh object; changes made to it are kept
     * only if the text is written back through saveHomeData.
     */
    val homeData: JsonObject get() = Store.getJson("home_data")
    /**
     * homeConfig and getHomeConfig would both compile to getHomeConfig() on the JVM; renaming the
     * property getter avoids the clash.
     */
    @get:JvmName("homeConfigValue")
    val homeConfig: JsonObject get() = homeData
    fun saveHomeData(json: String) = Store.putString("home_data", json)
    /**
     * cachedHomeData, getHomeConfig, getInitConfig, getConfig and getServiceConfig all read the
     * same home_data key, and only saveHomeData writes it.
     */
    fun cachedHomeData(): JsonObject = homeData
    fun getHomeConfig(): JsonObject = homeData
    fun getInitConfig(): JsonObject = homeData

    val serviceData: JsonObject get() = Store.getJson("service_data")
    /**
     * A null payload removes the key, after which serviceData and getTagConfig read as an empty
     * object.
     */
    fun saveServiceData(json: String?) = Store.putString("service_data", json)
    /** The home data, whose "services" are the bus services shown on hotel screens. */
    fun getServiceConfig(): JsonObject = homeData
    fun getConfig(): JsonObject = homeData
    /** The hotel service codes {version, <code>: {name, ...}}, looked up by tag code. */
    fun getTagConfig(): JsonObject = serviceData

    /** {"version": v, "yyyy-MM-dd": name, ...} */
    val festivals: JsonObject get() = Store.getJson("festivals")
    fun saveFestivals(json: String) = Store.putString("festivals", json)
    /**
     * Declared nullable but never null, because getJson turns a missing or unparsable entry into
     * an empty object.
     */
    fun getFestival(): JsonObject? = festivals

    /** The festival loading theme {start_date, end_date, file_path} as JSON text. */
    val feature: String get() = Store.getString("loading_theme", "{}")
    /**
     * feature, festival and the three getFestival methods return the same text; with no theme
     * saved it is "{}", so a parser sees an empty object instead of failing on an empty string.
     */
    val festival: String get() = feature
    fun saveLoadingTheme(json: String) = Store.putString("loading_theme", json)
    fun getFestivalData(): String = feature
    fun getFestivalConfig(): String = feature
    fun getFestivalFeature(): String = feature

    /**
     * A null popup removes the saved one; otherwise it is kept as Gson JSON text.
     */
    fun savePopup(popup: ApiResponse.Popup?) = Store.putObject("popup", popup)

    /**
     * Null when nothing is saved or when the stored text does not parse as a feedback array.
     */
    fun getFeedbacks(): Array<Feedback>? = Store.getObject("feedbacks", Array<Feedback>::class.java)
    fun saveFeedbacks(list: Array<Feedback>?) = Store.putObject("feedbacks", list)

    fun getMemberConfig(): MemberConfig? = Store.getObject("member_config", MemberConfig::class.java)
    fun saveMemberConfig(config: MemberConfig?) = Store.putObject("member_config", config)

    /** The app update offered in the home data ("version_info"), if any. */
    fun getVersionInfo(): VersionInfo? = homeData.get("version_info")?.takeIf { it.isJsonObject }
            ?.let { Store.gson.fromJson(it, VersionInfo::class.java) }
    /**
     * Reads 0 until setIgnoredVersionId stores an id.
     */
    fun getIgnoredVersionId(): Int = Store.getInt("ignored_version")
    fun setIgnoredVersionId(id: Int) = Store.putInt("ignored_version", id)

    /**
     * Every parameter has a default, so Kotlin emits a no-argument constructor that Gson can use;
     * fields missing from "version_info" keep these defaults.
     */
    class VersionInfo(val id: Int = 0, val title: String? = null, val content: String? = null, val android_url: String? = null)

    // --- dates ("yyyy年MM月dd日" strings) ---
    fun getStartDate(): String = Store.getString("start_date")
    fun setStartDate(date: String) = Store.putString("start_date", date)
    /**
     * saveStartDate, setStayDate and lastDate all go through the start_date key; saveEndDate and
     * setBackDate go through end_date.
     */
    fun saveStartDate(date: String) = setStartDate(date)
    fun setEndDate(date: String) = Store.putString("end_date", date)
    fun saveEndDate(date: String) = setEndDate(date)
    /** The saved check-in date. */
    fun lastDate(): String = getStartDate()
    fun setStayDate(date: String) = setStartDate(date)
    fun setBackDate(date: String) = setEndDate(date)
    fun getWeeHourDate(): String = Store.getString("wee_hour_date")
    fun setWeeHourDate(date: String) = Store.putString("wee_hour_date", date)
    /**
     * Declared nullable, but Store.getString never returns null, so an unset banner date reads as
     * empty.
     */
    fun getBannerDate(): String? = Store.getString("banner_date")
    fun setBannerDate(date: String) = Store.putString("banner_date", date)
    /**
     * Reads -1 until setCtfShownDay stores a day.
     */
    fun getCtfShownDay(): Int = Store.getInt("ctf_shown_day", -1)
    fun setCtfShownDay(day: Int) = Store.putInt("ctf_shown_day", day)
    fun isExtendedRangeAllowed(): Boolean = Store.getBoolean("extended_range")
    fun setExtendedRangeAllowed(allowed: Boolean) = Store.putBoolean("extended_range", allowed)

    // --- other flags ---
    fun setBtgEnabled(enabled: Boolean) = Store.putBoolean("btg_enabled", enabled)
    fun setBtgMode(on: Boolean) = Store.putBoolean("btg_mode", on)
    fun isWelcomeSeen(): Boolean = Store.getBoolean("welcome_seen")
    fun setWelcomeSeen(seen: Boolean) = Store.putBoolean("welcome_seen", seen)
    fun isLocationPermissionAsked(): Boolean = Store.getBoolean("location_asked")
    fun setLocationPermissionAsked() = Store.putBoolean("location_asked", true)
    /**
     * -1 means no login type has been stored yet.
     */
    var loginType: Int
        get() = Store.getInt("login_type", -1)
        set(v) = Store.putInt("login_type", v)

    companion object {
        // @JvmStatic lets Java call PreferenceManager.getUserToken() without an instance; it reads
        // Store's auth_token, which is empty when nobody is signed in.
        @JvmStatic
        fun getUserToken(): String = Store.token()
    }
}
