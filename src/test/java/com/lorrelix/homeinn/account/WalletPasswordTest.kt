/*
 * Exercises the wallet payment-password screens against the shared test backend. submit opens the
 * setting screen with a type extra, fills the password fields, presses commit, and returns both
 * the screen and the toast it answered with. The tests read isFinishing to tell an accepted
 * password from a refused one. Each test signs up a fresh user with its own id number from ctf,
 * which the recovery screen asks for. The recovery test carries the SMS code from the recovery
 * screen through to the reset screen, then proves the reset by changing the password again.
 */
package com.lorrelix.homeinn.account

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.WalletPasswordRecoveryActivity
import com.lorrelix.homeinn.activity.WalletPasswordResetActivity
import com.lorrelix.homeinn.activity.WalletPwdSettingActivity
import com.lorrelix.homeinn.dialog.WalletPasswordResultDialog
import android.widget.TextView
import backend.SharedBackend
import org.robolectric.Shadows.shadowOf
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** J28: the wallet payment password set, then changed; a wrong old password is refused. */
@RunWith(AppTestRunner::class)
class WalletPasswordTest {
    private val context = RuntimeEnvironment.application

    /**
     * Type 1 with no old password is used for the first set, and type 0 with the old one for a
     * change. The toast is closed before returning, so the next wait for a toast does not see this
     * one.
     */
    private fun submit(type: Int, old: String?, new: String): Pair<WalletPwdSettingActivity, String> {
        val a = Robolectric.buildActivity(WalletPwdSettingActivity::class.java,
                Intent(context, WalletPwdSettingActivity::class.java).putExtra("type", type)).setup().get()
        if (old != null) a.findViewById<EditText>(R.id.old_pwd_input).setText(old)
        a.findViewById<EditText>(R.id.new_pwd_input).setText(new)
        a.findViewById<View>(R.id.commit_btn).performClick()
        waitFor("answer") { toastText() != null }
        val shown = toastText()!!
        closeToast()
        return a to shown
    }

    /**
     * Fourteen fixed digits followed by the clock's nanoseconds modulo 10000, zero-padded: a
     * reading ending in 42 gives a value ending in 0042, eighteen characters in all.
     */
    private fun ctf() = "11010119900101" + (System.nanoTime() % 10000).toString().padStart(4, '0')

    @Test
    fun setThenChange() {
        freshUser(context, ctf())
        val (set, msg0) = submit(1, null, "123456")
        assertTrue(msg0, set.isFinishing)
        val (wrong, msg) = submit(0, "654321", "112233")
        assertEquals("原密码错误", msg)
        assertTrue(!wrong.isFinishing)
        assertTrue(submit(0, "123456", "112233").first.isFinishing)
    }

    @Test
    fun recoverWithIdAndSmsCode() {
        val id = ctf()
        val phone = freshUser(context, id)
        submit(1, null, "123456")
        val rec = Robolectric.buildActivity(WalletPasswordRecoveryActivity::class.java).setup().get()
        rec.findViewById<EditText>(R.id.ctf_input).setText(id)
        // The code sent at sign-up is kept so the wait below can tell when the recovery request
        // has sent a new one.
        val signUpCode = SharedBackend.get().lastSmsCode(phone)
        rec.findViewById<View>(R.id.get_valid_btn).performClick()
        waitFor("sms") { SharedBackend.get().lastSmsCode(phone) != signUpCode }
        val code = SharedBackend.get().lastSmsCode(phone)
        waitFor("sent") { toastText() != null }
        closeToast()
        val error = rec.findViewById<TextView>(R.id.txt_error_message)
        // Any code but the real one must be refused; if the real code is 000000, then 111111 is
        // typed instead.
        rec.findViewById<EditText>(R.id.code_input).setText(if (code == "000000") "111111" else "000000")
        rec.findViewById<View>(R.id.next_btn).performClick()
        waitFor("refused") { error.text.isNotEmpty() }
        rec.findViewById<EditText>(R.id.code_input).setText(code)
        rec.findViewById<View>(R.id.next_btn).performClick()
        waitFor("accepted") { shadowOf(rec).peekNextStartedActivity() != null }
        val next = shadowOf(rec).nextStartedActivity
        assertEquals(code, next.getStringExtra("change_code"))
        val reset = Robolectric.buildActivity(WalletPasswordResetActivity::class.java, next).setup().get()
        reset.findViewById<EditText>(R.id.new_pwd_input).setText("654321")
        reset.findViewById<View>(R.id.commit_btn).performClick()
        // The wait ends on either the result dialog or a toast, and the assertion then requires
        // that no toast came.
        waitFor("reset") { latestDialog() is WalletPasswordResultDialog || toastText() != null }
        assertEquals(null, toastText())
        val (changed, _) = submit(0, "654321", "112233")
        assertTrue(changed.isFinishing)
    }
}
