/*
 * Wraps Store with the app's session data under fixed keys. Constructing an instance calls
 * Store.init with the context, so an instance must exist before any read. The many same-result
 * methods and properties are aliases: every token name reads Store.token(), every user name reads
 * the saved UserInfo, and every city or location name reads its one saved object, so one key
 * serves all of them. Reads go to Store each time, and nothing is held here.
 */
package com.lorrelix.homeinn.data

import android.content.Context
import com.google.gson.JsonObject
import com.lorrelix.homeinn.model.AccountInfo
import com.lorrelix.homeinn.model.City3
import com.lorrelix.homeinn.model.LandingInfo
import com.lorrelix.homeinn.model.LoginData
import com.lorrelix.homeinn.model.OtherInfo
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.util.location.LocationInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The signed-in user, its token and session data (tags, account counts), the current city and
 * location, favorites and the splash landing, kept in the app's preferences (see [Store]).
 * Every token spelling the callers use (token, getToken(), userToken(), userId, ...) is the auth
 * token of the stored user.
 */
class DataManager(context: Context) {
    /**
     * Registers the context with Store on each construction; ApiFactory also relies on that
     * context for its base URL.
     */
    init {
        Store.init(context)
    }

    // --- token ---
    @get:JvmName("tokenValue")
    val token: String get() = Store.token()
    /**
     * The JvmName renames here and above are needed because the default getters (getToken,
     * getAuthToken, getUserId and the like) would clash on the JVM with the functions of those
     * names below. Java sees tokenValue() and so on instead.
     */
    @get:JvmName("authTokenValue")
    val authToken: String get() = token
    @get:JvmName("userIdValue")
    val userId: String get() = token
    /**
     * The getter of user_id, getUser_id, clashes with no function, so it keeps its default name.
     */
    val user_id: String get() = token
    fun getToken(): String = token
    fun token(): String = token
    fun userToken(): String = token
    fun authToken(): String = token
    fun getAuthToken(): String = token
    fun getUserToken(): String = token
    fun getSessionToken(): String = token
    fun loginToken(): String = token
    fun authCode(): String = token
    fun userId(): String = token
    fun getUserId(): String = token
    fun getMemberId(): String = token

    // --- user ---
    @get:JvmName("userValue")
    val user: UserInfo? get() = Store.getObject(KEY_USER, UserInfo::class.java)
    @get:JvmName("userInfoValue")
    val userInfo: UserInfo? get() = user
    val savedUserInfo: UserInfo? get() = user
    fun currentUser(): UserInfo? = user
    fun getUser(): UserInfo? = user
    fun getUserInfo(): UserInfo? = user
    fun userInfo(): UserInfo? = user
    fun getLoginUser(): UserInfo? = user

    /** Saves the user; its token, when it has one, becomes the session token. */
    fun saveUser(user: UserInfo?) {
        Store.saveUser(user)
    }

    fun saveUserInfo(user: UserInfo?) = saveUser(user)
    fun saveLoginUser(user: UserInfo?) = saveUser(user)

    /** Signs out: the user, token and everything tied to the session are removed. */
    fun logout(context: Context?) = Store.logout()

    fun clearUser(context: Context?) = logout(context)
    fun clearSession(context: Context?) = logout(context)
    /**
     * These three ignore the context and all end in Store.logout.
     */
    fun clear(context: Context?) = logout(context)

    /** Session caches that last as long as the main screen: favorites and the order mark. */
    fun clear() {
        // Unlike the clear(context) overloads, this leaves the user and token in place.
        Store.remove(KEY_FAVORITES, "order_changed")
    }

    /** After a password change the stored session is no longer valid. */
    fun save(context: Context?) = logout(context)

    // --- login data (tags), account counts ---
    fun saveLoginData(data: LoginData?) {
        // Keeps the whole object, then stores the token separately only when it is non-empty, so
        // an empty token leaves the previous "auth_token" in place.
        Store.putObject(KEY_LOGIN_DATA, data)
        val t = data?.auth_token
        if (!t.isNullOrEmpty()) Store.putString("auth_token", t)
    }

    fun saveLogin(data: LoginData?) = saveLoginData(data)
    fun saveUserTag(data: LoginData?) = saveLoginData(data)

    /** The stored login data when it belongs to [auth]. */
    fun getLoginData(auth: String?): LoginData? {
        if (auth.isNullOrEmpty()) return null
        val data = Store.getObject(KEY_LOGIN_DATA, LoginData::class.java) ?: return null
        // A stored object without a token matches any non-empty auth. With token "a1",
        // getLoginData("a1") returns it and getLoginData("b2") returns null; a null or empty auth
        // always gives null.
        return if (data.auth_token == null || data.auth_token == auth) data else null
    }

    fun loadLoginData(auth: String?): LoginData? = getLoginData(auth)
    fun loadSession(auth: String?): LoginData? = getLoginData(auth)
    fun getTag(auth: String?): LoginData? = getLoginData(auth)
    fun getUserTag(auth: String?): LoginData? = getLoginData(auth)

    fun getAccountInfo(): AccountInfo? = Store.getObject(KEY_ACCOUNT, AccountInfo::class.java)
    fun saveAccountInfo(info: AccountInfo?) = Store.putObject(KEY_ACCOUNT, info)
    fun saveAccount(info: AccountInfo?) = saveAccountInfo(info)

    /**
     * Both read and write the same account_info entry as getAccountInfo and saveAccountInfo.
     */
    fun otherInfo(): OtherInfo? = getAccountInfo()
    fun saveOtherInfo(info: OtherInfo?) = saveAccountInfo(info)

    // --- sign-in helpers ---
    /** The last sign-up code request (phone, time, type, name) as JSON. */
    fun getLoginInfo(): JsonObject = Store.getJson("login_info")
    /**
     * Each is stored as a raw JSON string under its key; getLoginInfo parses login_info back.
     */
    fun saveLoginInfo(json: String) = Store.putString("login_info", json)
    fun saveCodeRecord(json: String) = Store.putString("code_record", json)
    fun saveRegisterInfo(json: String) = Store.putString("register_info", json)
    fun savedEmail(): String = Store.getString("email")
    fun saveEmail(email: String?) = Store.putString("email", email)
    fun savePhone(phone: String?) = Store.putString("phone", phone)
    fun saveLoginPhone(phone: String?) = savePhone(phone)

    // --- city and location ---
    @get:JvmName("currentCityValue")
    val currentCity: City3? get() = Store.getObject(KEY_CITY, City3::class.java)
    fun currentCity(): City3? = currentCity
    fun getCity(): City3? = currentCity
    fun getCurrentCity(): City3? = currentCity
    fun loadCity(): City3? = currentCity
    fun loadCurrentCity(): City3? = currentCity
    fun saveCity(city: City3?) = Store.putObject(KEY_CITY, city)
    fun setCity(city: City3?) = saveCity(city)

    @get:JvmName("locationValue")
    val location: LocationInfo? get() = Store.getObject(KEY_LOCATION, LocationInfo::class.java)
    @get:JvmName("locationInfoValue")
    val locationInfo: LocationInfo? get() = location
    fun getLocation(): LocationInfo? = location
    /** The saved fix; an empty one (no city, zero coordinates) when there is none. */
    fun getLocationInfo(): LocationInfo = location ?: LocationInfo()
    fun saveLocationInfo(info: LocationInfo?) = Store.putObject(KEY_LOCATION, info)

    /** The name of the city the device is in, empty when unknown. */
    fun locationCity(): String = location?.city ?: ""

    // --- favorites (hotel codes) ---
    /** Keeps the codes ("hotel_code", else "code") of the favorite hotels. */
    fun saveFavorites(favorites: Array<out Any>?) =
            Store.putString(KEY_FAVORITES, favorites?.mapNotNull {
                // Each favorite goes through Gson and must serialize to a JSON object. hotel_code
                // wins over code, and items whose code is missing or not a primitive are dropped.
                // Two hotels with codes A1 and B2 are saved as "A1,B2".
                val json = Store.gson.toJsonTree(it).asJsonObject
                (json.get("hotel_code") ?: json.get("code"))?.takeIf { c -> c.isJsonPrimitive }?.asString
            }?.joinToString(","))

    fun isFavorite(code: String?): Boolean = !code.isNullOrEmpty() && favoriteCodes().contains(code)
    fun addFavorite(code: String?) {
        if (code.isNullOrEmpty()) return
        // distinct keeps a code from being stored twice, so adding A1 to "A1,B2" leaves it
        // unchanged.
        Store.putString(KEY_FAVORITES, (favoriteCodes() + code).distinct().joinToString(","))
    }

    /**
     * A null code removes nothing, since empty pieces never appear among the stored codes.
     */
    fun removeFavorite(code: String?) = Store.putString(KEY_FAVORITES, (favoriteCodes() - (code ?: "")).joinToString(","))
    /**
     * Splits the comma list and drops empty pieces, so an empty value gives no codes.
     */
    private fun favoriteCodes() = Store.getString(KEY_FAVORITES).split(",").filter { it.isNotEmpty() }

    // --- orders ---
    fun markOrderChanged() = Store.putBoolean("order_changed", true)
    /**
     * Sets the same order_changed flag that clear() removes.
     */
    fun onOrderCreated() = markOrderChanged()

    // --- splash landing ---
    /**
     * The saved landing, unless it is shown once only (OLO) and was shown, or once a day (DOT)
     * and was shown today.
     */
    val landing: LandingInfo?
        get() {
            val info = Store.getObject(KEY_LANDING, LandingInfo::class.java) ?: return null
            // OLO compares the landing's version with the one recordOloShown saved, so a landing
            // with a new version is shown again.
            if (info.show_type == "OLO" && Store.getString("landing_olo") == info.version.toString()) return null
            // DOT compares the saved day string with today's, so the landing returns on the next
            // day.
            if (info.show_type == "DOT" && Store.getString("landing_dot") == today()) return null
            return info
        }

    /** Saves the landing with the local file of its image; (null, null) removes it. */
    fun saveLanding(info: LandingInfo?, path: String?) {
        Store.putObject(KEY_LANDING, info)
        Store.putString("landing_path", path)
    }

    fun clearLanding() = Store.remove(KEY_LANDING, "landing_path")
    /**
     * Reads the version of the landing saved at this moment, so it must come after saveLanding for
     * the landing just shown; with no saved landing it stores null.
     */
    fun recordOloShown() = Store.putString("landing_olo", Store.getObject(KEY_LANDING, LandingInfo::class.java)?.version?.toString())
    fun recordDotShown() = Store.putString("landing_dot", today())
    /**
     * Day granularity: two calls on the same local day give the same string.
     */
    private fun today() = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())

    companion object {
        // Taken from Store, so the user is read under the same key Store uses.
        private const val KEY_USER = Store.KEY_USER
        private const val KEY_LOGIN_DATA = "login_data"
        private const val KEY_ACCOUNT = "account_info"
        private const val KEY_CITY = "current_city"
        private const val KEY_LOCATION = "location_info"
        private const val KEY_FAVORITES = "favorites"
        private const val KEY_LANDING = "landing"
    }
}
