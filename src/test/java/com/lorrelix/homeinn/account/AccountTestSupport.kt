/*
 * Helpers shared by the account tests. freshUser registers and stores a new signed-in user through
 * the app's own API client against the shared backend replacement. The view helpers search view
 * trees by text. The dialog helpers read and close the app's toast dialog through Robolectric's
 * record of shown dialogs. finishWithToast combines them for screens that close after answering.
 */
package com.lorrelix.homeinn.account

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.SharedBackend
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import org.robolectric.shadows.ShadowDialog

/** Registers a fresh phone number through the app's sign-up API, completes its ID, and stores the user as login does. */
fun freshUser(context: Context, ctf: String? = null): String {
    SharedBackend.get()
    // Eleven digits: "139" followed by the last eight digits of nanoTime, zero-padded. For
    // example, a nanoTime ending in 123 gives 13900000123.
    val phone = "139" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0')
    val dm = DataManager(context)
    val api = ApiFactory.create(UserAPIService::class.java, dm)
    api.getSignUpCode(phone).execute()
    // The code is read back from the backend replacement's record of the SMS it just issued. The
    // verify call must come after getSignUpCode.
    val token = api.verifySignupCodeNew(phone, SharedBackend.get().lastSmsCode(phone), "android").execute().body()!!.data!!.auth_token
    // The name and ctf are set only when ctf is given. Otherwise the profile is left as sign-up
    // made it.
    if (ctf != null) api.updateUserInfo("测试", ctf, token).execute()
    val user = api.getUserInfo(token).execute().body()!!.data!!
    user.auth_token = token
    dm.saveUser(user)
    return phone
}

/**
 * Unlike AppStartTest's version, this one also collects hidden views and blank strings.
 */
fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** The row of [rv] showing [text], or null. */
fun row(rv: RecyclerView, text: String): View? =
        (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { r -> texts(r).any { it.contains(text) } }

fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

/** The text of the toast dialog on screen, or null. */
fun toastText(): String? = ShadowDialog.getShownDialogs().filterIsInstance<com.lorrelix.homeinn.dialog.HomeInnToastDialog>()
        .lastOrNull { it.isShowing }?.findViewById<TextView>(com.lorrelix.homeinn.R.id.toast_content)?.text?.toString()

/** Closes the toast on screen, running what its caller queued for its dismissal. */
fun closeToast() = ShadowDialog.getShownDialogs().filterIsInstance<com.lorrelix.homeinn.dialog.HomeInnToastDialog>().filter { it.isShowing }.forEach { it.dismiss() }.also { org.robolectric.shadows.ShadowLooper.idleMainLooper() }

/** Clicks the row of [rv] showing [text] where its click listener sits (a swipe-menu row wraps the item view). */
fun clickRow(rv: RecyclerView, text: String) {
    // Depth-first search: the view itself if it has a listener, otherwise the first such
    // descendant in child order.
    fun clickable(v: View): View? = if (v.hasOnClickListeners()) v else (v as? ViewGroup)?.let { g ->
        (0 until g.childCount).asSequence().mapNotNull { clickable(g.getChildAt(it)) }.firstOrNull() }
    clickable(row(rv, text)!!)!!.performClick()
}

/** The screen answers with a toast and, once it is closed, finishes. */
fun finishWithToast(screen: Activity) {
    com.lorrelix.homeinn.waitFor("answer") { toastText() != null }
    // Read before closing, since afterwards toastText returns null. It ends up in the failure
    // message.
    val shown = toastText()
    closeToast()
    org.junit.Assert.assertTrue("toast: $shown", screen.isFinishing)
}
