/*
 * Shared helpers for the travel tests, all reading either the live view tree or the backend
 * replacement. texts walks visible views depth-first, and shown joins their texts with '|'.
 * clickText finds text by containment and climbs to a clickable parent. until wraps waitFor so a
 * timeout reports the screen and the current toast. schedules pages through the trip API until it
 * reaches an empty page.
 */
package com.lorrelix.homeinn.travel

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.SharedBackend
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.model.LoginData
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.net.URL

/** Signs the seed user in the way LoginActivity keeps a session: its auth token in the stored login data. */
fun login(): String {
    val token = SharedBackend.get().tokenFor("13800000000")
    DataManager(RuntimeEnvironment.getApplication()).saveLoginData(LoginData().apply { auth_token = token })
    return token
}

/** GET on the backend replacement, as JSON (for checking what the server now holds). */
fun api(path: String): JsonObject =
    JsonParser().parse(URL(SharedBackend.get().baseUrl() + path).readText()).asJsonObject

/**
 * Views that are not visible are skipped along with their whole subtrees. The output follows child
 * order, depth first.
 */
fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

fun shown(a: Activity) = texts(a.window.decorView).joinToString("|")

/** Clicks the nearest clickable view around the first text that contains [text]. */
fun clickText(root: View, text: String): Boolean {
    fun find(v: View): View? = when {
        v.visibility != View.VISIBLE -> null
        v is TextView && v.text.contains(text) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    var v: View? = find(root) ?: return false
    // Climbs parents until one has a click listener, so tapping a label inside a row clicks the
    // row. If no ancestor has one, the result is false.
    while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
    return v?.performClick() ?: false
}

/**
 * Empty when no dialog is showing or the latest one has no toast_content view, so comparisons
 * simply fail until a toast appears.
 */
fun toastText(): String =
    ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.toast_content)?.text?.toString() ?: ""

/** Every trip of the signed-in user, all pages. */
fun schedules(token: String): List<JsonObject> = generateSequence(0) { it + 1 }
    .map { api("api/v5/schedules?auth_token=$token&page=$it").getAsJsonObject("data").getAsJsonArray("schedules").map { s -> s.asJsonObject } }
    .takeWhile { it.isNotEmpty() }.flatten().toList()

/** [com.lorrelix.homeinn.waitFor], failing with what [a] shows. */
fun until(a: Activity, what: String, done: () -> Boolean) = try {
    com.lorrelix.homeinn.waitFor(what, done = done)
} catch (e: IllegalStateException) {
    throw AssertionError("$what; screen: ${shown(a)}; toast: ${toastText()}")
}
