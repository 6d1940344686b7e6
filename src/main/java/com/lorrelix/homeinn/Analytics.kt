/*
 * Funnels every event-tracking call the screens make, under the many method names they use, into
 * Analytics.record, which writes one debug line per event to logcat under the tag "analytics". The
 * nested EventLogger, the top-level EventLogger and Statistics only rename: each passes its name
 * and value straight through. Where the caller gives no event name, a fixed one is used: "user",
 * "login", "account" or "screen". Nothing is kept between calls, so the order of calls does not
 * matter.
 */
package com.lorrelix.homeinn

import android.content.Intent
import android.util.Log

/**
 * The app's event tracking: every spelling the screens use ends in [record], which hands the event
 * name and its parameters to the log (the analytics SDKs themselves are stand-ins that record nothing).
 */
object Analytics {
    private const val TAG = "analytics"

    /**
     * The line is built from the string form of params: record("pay", mapOf("id" to 1)) logs "pay
     * {id=1}", while a null params logs the bare name.
     */
    @JvmStatic fun record(name: String, params: Any? = null) {
        Log.d(TAG, if (params == null) name else "$name $params")
    }

    @JvmStatic @JvmOverloads fun logEvent(name: String, params: Any? = null) = record(name, params)
    @JvmStatic @JvmOverloads fun onEvent(name: String, params: Any? = null) = record(name, params)
    @JvmStatic @JvmOverloads fun track(name: String, params: Any? = null) = record(name, params)
    @JvmStatic @JvmOverloads fun trackEvent(name: String, params: Any? = null) = record(name, params)
    /**
     * These three have no default, so callers must pass params, possibly null.
     */
    @JvmStatic fun logClick(name: String, params: Any?) = record(name, params)
    @JvmStatic fun onEventWithParams(name: String, params: Any?) = record(name, params)
    @JvmStatic fun trackWithParams(name: String, params: Any?) = record(name, params)
    /** The signed-in user is the account events are counted under. */
    @JvmStatic fun logUser(user: Any?) = record("user", user)
    @JvmStatic fun onLogin(user: Any?) = record("login", user)

    /**
     * Both fields hand Java code the single nested EventLogger object, so
     * Analytics.eventLogger.log(...) and Analytics.logger.log(...) reach the same record call.
     */
    @JvmField val eventLogger = EventLogger
    @JvmField val logger = EventLogger

    object EventLogger {
        @JvmStatic @JvmOverloads fun log(name: String, params: Any? = null) = record(name, params)
        @JvmStatic @JvmOverloads fun logEvent(name: String, params: Any? = null) = record(name, params)
        @JvmStatic @JvmOverloads fun track(name: String, params: Any? = null) = record(name, params)
        @JvmStatic @JvmOverloads fun trackEvent(name: String, params: Any? = null) = record(name, params)
        @JvmStatic fun trackVariables(name: String, params: Any?) = record(name, params)
        @JvmStatic fun setEvar(name: String, value: Any?) = record(name, value)
        @JvmStatic fun setUser(user: Any?) = record("user", user)
    }
}

/** Sign-in tracking for the e-mail sign-in screen. */
object EventLogger {
    /**
     * Uses the same "login" event name as Analytics.onLogin, so both sign-in paths produce the
     * same line form.
     */
    @JvmStatic fun trackLogin(user: Any?) = Analytics.record("login", user)
}

/** Event tracking under the spelling of the older sign-in and travel screens. */
object Statistics {
    @JvmStatic fun logEvent(name: String) = Analytics.record(name)
    @JvmStatic fun recordEvent(name: String) = Analytics.record(name)
    /**
     * The screen's name becomes the params, so recordScreen("Home") logs "screen Home".
     */
    @JvmStatic fun recordScreen(name: String) = Analytics.record("screen", name)
    @JvmStatic @JvmOverloads fun onEvent(name: String, params: Any? = null) = Analytics.record(name, params)
    @JvmStatic fun onLogin(name: String?, card: String?) = Analytics.record("login", card)
    @JvmStatic fun saveAccount(name: String?, card: String?) = Analytics.record("account", card)
    @JvmStatic fun setUserName(name: String?) = Analytics.record("user", name)
}
