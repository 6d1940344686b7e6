/*
 * Wraps one private SharedPreferences file named "homeinn" behind typed get and put helpers, so
 * every caller sees the same keys. A null string is removed instead of stored, objects pass
 * through the shared Gson as JSON text, and reads of missing or malformed values fall back to
 * defaults instead of throwing. The user record is merged field by field on save and its token
 * copied to its own key, which token() and logout() rely on. All writes use apply(), so they land
 * in memory at once and reach disk in the background.
 */
package com.lorrelix.homeinn.data

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * The app's one preference file, shared by DataManager, PreferenceManager and the static helpers
 * (UserPrefs, UserSession, ...) that callers use without a context. The application context is
 * the running application's, else the one the first DataManager/PreferenceManager made passed in.
 */
object Store {
    @SuppressLint("StaticFieldLeak")
    private var app: Context? = null
    val gson = Gson()

    fun init(context: Context) {
        // Only the first context is kept. Its application context is preferred so that an Activity
        // passed in is not held by this static field.
        if (app == null) app = context.applicationContext ?: context
    }

    /** The running application (one per process on a device), else the context that [init] kept. */
    @SuppressLint("PrivateApi")
    fun context(): Context {
        // Reflection on ActivityThread.currentApplication; any failure or a null result falls back
        // to the context kept by init.
        val current = runCatching { Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context? }.getOrNull()
        if (current != null) app = current
        // Throws when the lookup failed and init was never called.
        return app!!
    }

    /**
     * Looked up on every call; the platform caches preferences per file name, so repeated calls
     * return the same instance.
     */
    fun prefs(): SharedPreferences = context().getSharedPreferences("homeinn", Context.MODE_PRIVATE)

    fun getString(key: String, def: String = ""): String = prefs().getString(key, def) ?: def
    fun putString(key: String, value: String?) = prefs().edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    fun getBoolean(key: String, def: Boolean = false) = prefs().getBoolean(key, def)
    fun putBoolean(key: String, value: Boolean) = prefs().edit().putBoolean(key, value).apply()
    fun getInt(key: String, def: Int = 0) = prefs().getInt(key, def)
    fun putInt(key: String, value: Int) = prefs().edit().putInt(key, value).apply()
    fun remove(vararg keys: String) = prefs().edit().apply { keys.forEach { remove(it) } }.apply()

    fun <T> getObject(key: String, type: Class<T>): T? {
        val json = getString(key)
        if (json.isEmpty()) return null
        // Text that does not parse as type T yields null, the same as a missing key.
        return try { gson.fromJson(json, type) } catch (e: Exception) { null }
    }

    fun putObject(key: String, value: Any?) = putString(key, if (value == null) null else gson.toJson(value))

    /** A stored JSON object, or an empty one. */
    fun getJson(key: String): JsonObject = try {
        // A missing key parses "{}", and a stored array or plain value also gives an empty object,
        // so callers never get null.
        val el = JsonParser().parse(getString(key, "{}"))
        if (el.isJsonObject) el.asJsonObject else JsonObject()
    } catch (e: Exception) { JsonObject() }

    /**
     * Saves the signed-in user, whichever model class holds it (UserInfo, UserInfo2, User): its
     * fields are written over the stored record, and its token, when it has one, becomes the
     * session token. Every class reads the same record back.
     */
    fun saveUser(user: Any?) {
        if (user == null) {
            remove(KEY_USER)
            return
        }
        // The stored record is the base, so fields the new object lacks survive. For example, a
        // stored {"name":"A","auth_token":"t1"} and a user serializing to {"name":"B"} give
        // {"name":"B","auth_token":"t1"}.
        val json = getJson(KEY_USER)
        // The user must serialize to a JSON object, or asJsonObject throws. JSON nulls are skipped
        // so they never erase a stored value.
        gson.toJsonTree(user).asJsonObject.entrySet().forEach { if (!it.value.isJsonNull) json.add(it.key, it.value) }
        putString(KEY_USER, json.toString())
        // Read from the merged record, so a token kept from an earlier save is written to
        // auth_token again.
        val token = json.get("auth_token")
        if (token != null && token.isJsonPrimitive && token.asString.isNotEmpty()) putString("auth_token", token.asString)
    }

    /**
     * Any model class can read the record; Gson fills the fields whose names match.
     */
    fun <T> user(type: Class<T>): T? = getObject(KEY_USER, type)

    /** Signs out: the user, token and everything tied to the session are removed. */
    fun logout() = remove(KEY_USER, "auth_token", "login_data", "account_info", "other_info", "favorites")

    const val KEY_USER = "user_info"

    /** The auth token of the signed-in user, empty when nobody is signed in. */
    fun token(): String = getString("auth_token")
}
