/*
 * Helpers that drive the user screens step by step as a person would. open builds a screen from an
 * intent, started waits for the intent the current screen launches, and type and click act on
 * views by id. codeScreen, signUp, resetPassword and passwordLogin chain these into whole flows,
 * reading SMS codes from the shared backend rather than from a phone. The flows must run in order:
 * signUp needs the screen that codeScreen returns, and resetPassword and passwordLogin expect the
 * number to be registered already. closeToast ends each step that answers with a toast.
 */
package com.lorrelix.homeinn.user

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.ChangeNewPwdActivity
import com.lorrelix.homeinn.activity.LoginActivity
import com.lorrelix.homeinn.activity.LoginPwdActivity
import com.lorrelix.homeinn.activity.RetrieveActivity
import com.lorrelix.homeinn.activity.VerifyNewActivity
import com.lorrelix.homeinn.dialog.ChangePwdDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.RegisterSuccessDialog
import android.widget.TextView
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// The user screens run as a user would, shared by this area's tests.

val server get() = backend.SharedBackend.get()

/**
 * Appends the last eight digits of the clock to the prefix, zero-padded, to give an 11-digit
 * number. Prefix 139 with nanoTime 1234567890123 gives 13967890123, and a remainder of 4567 gives
 * 13900004567.
 */
fun freshPhone(prefix: String) = prefix + (System.nanoTime() % 100_000_000).toString().padStart(8, '0')

fun started(from: Activity, what: String): Intent {
    var i: Intent? = null
    // nextStartedActivity takes the intent off the queue, so each started intent is returned only
    // once; the check passes as soon as one appears.
    waitFor(what) { i = shadowOf(from).nextStartedActivity; i != null }
    return i!!
}

fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent()): T {
    server // the backend is up before a screen asks it anything
    // setup() takes the screen through create, start, resume and visible, so it is ready to be
    // typed into and clicked.
    return Robolectric.buildActivity(cls, intent).setup().get()
}

fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)

fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

/** J14 up to the code screen: a number not yet registered gets a sign-up code; the terms are ticked. */
fun codeScreen(phone: String): VerifyNewActivity {
    val login = open(LoginActivity::class.java)
    type(login, R.id.et_phone, phone)
    click(login, R.id.btn_next)
    val toVerify = started(login, "code screen")
    // A registration type shows that the login screen took the number as not yet registered.
    assertEquals(VerifyNewActivity.TYPE_REGIS, toVerify.getIntExtra("type", 0))
    return open(VerifyNewActivity::class.java, toVerify).also { click(it, R.id.tv_tip) }
}

/** J14: the code registers the number and logs in (the personal-info dialog skipped). */
fun signUp(verify: VerifyNewActivity, phone: String) {
    // No submit button is clicked: typing the code into the card is what sends it.
    type(verify, R.id.codeInputCard, server.lastSmsCode(phone))
    waitFor("registered") { (ShadowDialog.getLatestDialog() as? RegisterSuccessDialog)?.isShowing == true }
    ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_cancel).performClick()
    waitFor("logged in") { verify.isFinishing }
}

/** J18: "forgot password" with an SMS code sets a new login password. */
fun resetPassword(phone: String, password: String) {
    // The code sent before the reset is noted, so the wait below ends only when a new code arrives
    // and not on the sign-up code.
    val before = server.lastSmsCode(phone)
    val login = open(LoginPwdActivity::class.java, Intent().putExtra("phone", phone))
    click(login, R.id.find_pwd_btn)
    val retrieve = open(RetrieveActivity::class.java, started(login, "forgot password screen"))
    type(retrieve, R.id.tel_input, phone)
    click(retrieve, R.id.get_valid_btn)
    waitFor("reset code") { server.lastSmsCode(phone) != before }
    type(retrieve, R.id.code_input, server.lastSmsCode(phone))
    click(retrieve, R.id.next_btn)
    val change = open(ChangeNewPwdActivity::class.java, started(retrieve, "new password screen"))
    type(change, R.id.pwd_input, password)
    click(change, R.id.next_btn)
    waitFor("password reset") { (ShadowDialog.getLatestDialog() as? ChangePwdDialog)?.isShowing == true }
}

/** J15: the password screen filled in and sent. */
fun passwordLogin(phone: String, password: String): LoginPwdActivity {
    val pwd = open(LoginPwdActivity::class.java, Intent().putExtra("phone", phone))
    type(pwd, R.id.phone_input, phone)
    type(pwd, R.id.login_pwd_input, password)
    click(pwd, R.id.next_btn)
    // Returns without waiting, so callers can check either the error shown for a refused password
    // or the screen finishing on success.
    return pwd
}

/** Waits for a toast, closes it (running what the screen does then) and gives its text. */
fun closeToast(what: String): String {
    var toast: HomeInnToastDialog? = null
    waitFor(what) { toast = ShadowDialog.getLatestDialog() as? HomeInnToastDialog; toast?.isShowing == true }
    val text = toast!!.findViewById<TextView>(R.id.toast_content).text.toString()
    toast!!.dismiss()
    shadowOf(Looper.getMainLooper()).idle() // the dismiss listener runs from a posted message
    return text
}
