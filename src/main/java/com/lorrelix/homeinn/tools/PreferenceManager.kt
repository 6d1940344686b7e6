/*
 * Static settings for Java callers, built on Store and UserPrefs; the user and flag calls each
 * read or write single Store keys. The stay-date part caches one MDate per screen key in memory.
 * It loads that MDate from preferences on first use and writes it back through save, which finds
 * the key by the instance's identity. So only MDates handed out by the getters are persisted, and
 * each getter returns the same instance for the life of the process.
 */
package com.lorrelix.homeinn.tools

import com.lorrelix.homeinn.data.Store
import com.lorrelix.homeinn.model.AppConfig
import com.lorrelix.homeinn.server.data.UpdateCheckResult
import com.lorrelix.homeinn.server.data.User
import com.lorrelix.homeinn.util.UserPrefs
import com.lorrelix.homeinn.util.location.Location
import java.util.Calendar

/**
 * Static settings of the older screens: the signed-in user (the same record as DataManager's),
 * the stay dates of the search, room, activity and promotion screens, and app flags.
 */
object PreferenceManager {
    // --- user ---
    @JvmStatic fun getUser(): User? = Store.user(User::class.java)
    @JvmStatic fun user(): com.lorrelix.homeinn.model.User? = UserPrefs.getUser()
    @JvmStatic fun saveUser(user: Any?) = Store.saveUser(user)
    @JvmStatic fun getUserToken(): String = Store.token()
    @JvmStatic fun saveUserToken(token: String?) = Store.putString("auth_token", token)
    @JvmStatic fun getUserStatus(): Boolean = Store.token().isNotEmpty()
    @JvmStatic fun getLoginStatus(): Boolean = getUserStatus()
    @JvmStatic fun cancelUser() = Store.logout()
    /** The wallet balance after a payment or refund. */
    @JvmStatic fun updateUserBalance(balance: String?) = Store.saveUser(mapOf("balance" to balance))
    @JvmStatic fun appConfig(token: String?): AppConfig? = UserPrefs.getAppConfig(token)
    @JvmStatic fun location(): Location? = UserPrefs.getLocation()
    @JvmStatic fun refresh() = UserPrefs.refresh()

    // --- app flags ---
    @JvmStatic fun isFirstStart(): Boolean = !Store.getBoolean("first_started")
    @JvmStatic fun setFirstStart() = Store.putBoolean("first_started", true)
    /**
     * Push counts as on when the key was never written, because true is passed as the default.
     */
    @JvmStatic fun getPushStatus(): Boolean = Store.getBoolean("push_enabled", true)
    @JvmStatic fun setPushStatus(on: Boolean) = Store.putBoolean("push_enabled", on)
    @JvmStatic fun getPromotionNotify(): Boolean = Store.getBoolean("promotion_notify")
    @JvmStatic fun setPromotionNotify(on: Boolean) = Store.putBoolean("promotion_notify", on)
    /** The version the app was updated to (empty before the first check). */
    @JvmStatic fun getAppVersion(): String = Store.getString("update_version")
    @JvmStatic fun saveUpdateUrl(url: String?) = Store.putString("update_url", url)
    @JvmStatic fun saveUpdateStatus(checked: Boolean, latest: Boolean) {
        Store.putBoolean("update_checked", checked)
        Store.putBoolean("update_latest", latest)
    }
    /**
     * The flag is written whatever result is, null included, so hasCityList tells that a save ran,
     * not that cities are held.
     */
    @JvmStatic fun saveCityList(result: com.lorrelix.homeinn.server.data.CityResult?) {
        Store.putObject("city_list", result)
        Store.putBoolean("has_city_list", true)
    }
    @JvmStatic fun hasCityList(): Boolean = Store.getBoolean("has_city_list")
    @JvmStatic fun saveLanding(landing: Any?) = Store.putObject("old_landing", landing)
    /**
     * Reads the url field of the object saveLanding stored; a missing or non-primitive url gives
     * an empty string.
     */
    @JvmStatic fun getLandUrl(): String =
            Store.getJson("old_landing").get("url")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
    /** An alarm for [time] ("yyyy-MM-dd HH:mm") is set already. */
    @JvmStatic fun checkAlarmTime(time: String): Boolean = Store.getString("alarm_time") == time
    /**
     * checkAlarmTime compares exact text, so the same moment written in another format counts as a
     * different alarm.
     */
    @JvmStatic fun setAlarmTime(time: String) = Store.putString("alarm_time", time)

    /** The code of a stored city with this name ("" when unknown). */
    @JvmStatic fun getCityCode(cityName: String?): String =
            Store.getJson("cities").getAsJsonArray("cities")?.firstOrNull {
                // The first entry whose name equals cityName wins, in the {"cities":[...]} shape
                // CityRepository.saveCities writes; with an entry named N of code 21,
                // getCityCode(N) gives 21.
                it.isJsonObject && it.asJsonObject.get("name")?.asString == cityName
            }?.asJsonObject?.get("code")?.asString ?: ""

    /** A service icon by its code: drawable "icon_<code>" (0 when there is none). */
    @JvmStatic fun getServerIcon(code: String?): Int {
        val context = Store.context()
        return context.resources.getIdentifier("icon_" + (code ?: ""), "drawable", context.packageName)
    }

    // --- stay dates: one MDate per screen, kept across runs ---
    private val dates = HashMap<String, MDate>()

    /**
     * getOrPut reads preferences only the first time a key is asked for; later calls return the
     * cached instance unchanged.
     */
    private fun load(key: String): MDate = dates.getOrPut(key) {
        MDate().apply {
            val ms = Store.prefs().getLong("mdate_$key", 0L)
            if (ms != 0L) date = Calendar.getInstance().apply { timeInMillis = ms }
            delt = Store.getInt("mdate_${key}_delt", 0)
            days = Store.getInt("mdate_${key}_days", 1)
        }
    }

    private fun keyOf(m: MDate): String? = dates.entries.firstOrNull { it.value === m }?.key

    private fun save(m: MDate) {
        // An MDate not handed out by load has no key, and then nothing is written.
        val key = keyOf(m) ?: return
        // The date is written straight through the preferences editor as milliseconds under
        // mdate_<key>, with delt and days under mdate_<key>_delt and mdate_<key>_days. These are
        // the keys load reads back.
        Store.prefs().edit().putLong("mdate_$key", m.date.timeInMillis).apply()
        Store.putInt("mdate_${key}_delt", m.delt)
        Store.putInt("mdate_${key}_days", m.days)
    }

    @JvmStatic fun getSearchDate(): MDate = load("search")
    @JvmStatic fun getRoomDate(): MDate = load("room")
    @JvmStatic fun getActDate(): MDate = load("act")
    @JvmStatic fun getMainDates(): MDate = load("main")
    @JvmStatic fun getCurrentDates(): MDate = load("current")

    /** [today, check-in, check-out] of the main search. */
    @JvmStatic fun calendars(): Array<Calendar> {
        val m = getMainDates()
        val today = Calendar.getInstance()
        // Clones before adding, so the stored date stays put. For example, a date on the 10th with
        // delt 2 and days 3 gives check-in on the 12th and check-out on the 15th.
        val start = (m.date.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, m.delt) }
        val end = (start.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, m.days) }
        return arrayOf(today, start, end)
    }

    @JvmStatic fun copyDate(from: MDate, to: MDate) {
        // Cloned so the two MDates do not share one Calendar that later edits would move together.
        to.date = from.date.clone() as Calendar
        to.delt = from.delt
        to.days = from.days
        // Persisted only when to came from one of the getters above.
        save(to)
    }

    /**
     * The base date is not compared, so the same offsets chosen on different days count as
     * unchanged.
     */
    @JvmStatic fun isDateChange(m: MDate, delt: Int, days: Int): Boolean = m.delt != delt || m.days != days

    @JvmStatic fun setDates(m: MDate, delt: Int, days: Int) {
        m.date = Calendar.getInstance()
        m.delt = delt
        m.days = days
        save(m)
    }

    /** A stay chosen on an earlier day that now starts in the past becomes tonight, one night; true when reset. */
    @JvmStatic fun resetDates(m: MDate): Boolean {
        val start = (m.date.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, m.delt) }
        val today = com.lorrelix.homeinn.util.Utils.toDate(Calendar.getInstance())
        // Example: chosen on the 10th with delt 1, check-in is the 11th. On the 12th that day lies
        // before today, so the stay is reset to delt 0 and days 1 and saved.
        if (!com.lorrelix.homeinn.util.Utils.toDate(start).before(today)) return false
        setDates(m, 0, 1)
        return true
    }
}
