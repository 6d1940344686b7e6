/*
 * Drives the login screens under Robolectric and checks what each flow leaves in DataManager: the
 * token, the current user and the saved e-mail. Every test logs out first. It then opens a screen
 * directly or through a shared helper such as codeScreen, and types and clicks through it. SMS
 * codes are read back from server as they were sent. waitFor polls until an asynchronous answer
 * shows on screen, and only then do the assertions run.
 */
package com.lorrelix.homeinn.user

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.EmailLoginActivity
import com.lorrelix.homeinn.activity.OtherLoginActivity
import com.lorrelix.homeinn.activity.VerifyNewActivity
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.RegisterSuccessDialog
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J14 a new number logs in with an SMS code, registering on the way; J18 it sets a password; J15 it logs in with it; J16 e-mail login. */
@RunWith(AppTestRunner::class)
class LoginTest {
    /**
     * A DataManager over the Robolectric application, used to clear the login state and to read
     * what the screens stored.
     */
    private val data = DataManager(RuntimeEnvironment.getApplication())

    @Test
    fun newNumberSignsUpByCodeSetsPasswordAndLogsInWithIt() {
        val phone = freshPhone("139")
        data.logout(null)
        val verify = codeScreen(phone)
        signUp(verify, phone)
        // Signing up by code alone both registers and logs in. A token exists, the user carries
        // the new number, and the code screen reports RESULT_OK to its caller.
        assertTrue(data.token().isNotEmpty())
        assertEquals(phone, data.currentUser()!!.phone)
        assertEquals(Activity.RESULT_OK, shadowOf(verify).resultCode)

        resetPassword(phone, "abc12345")
        // One character longer than the password just set (abc123456 against abc12345), so this
        // login must fail and leave the token empty.
        val wrong = passwordLogin(phone, "abc123456")
        waitFor("wrong password refused") { wrong.findViewById<TextView>(R.id.tv_error).text.isNotEmpty() }
        assertEquals(View.VISIBLE, wrong.findViewById<View>(R.id.tv_error).visibility)
        assertEquals("", data.token())
        // Logging out again before the good attempt, so a token seen afterwards can come from this
        // login.
        data.logout(null)
        val pwd = passwordLogin(phone, "abc12345")
        // The password screen finishes itself once login succeeds, and that is what the wait keys
        // on.
        waitFor("password login") { pwd.isFinishing }
        assertEquals(phone, data.currentUser()!!.phone)
        assertTrue(data.token().isNotEmpty())
    }

    @Test
    fun aLoginCodeScreenForANumberWithoutAccountTurnsToSignUpWithItsTerms() {
        val phone = freshPhone("132")
        data.logout(null)
        val verify = open(VerifyNewActivity::class.java, Intent(RuntimeEnvironment.getApplication(), VerifyNewActivity::class.java)
                .putExtra("type", VerifyNewActivity.TYPE_LOGIN).putExtra("phone", phone).putExtra("time", 1L)) // the code was sent long ago
        // Asking for a code for a number with no account turns the screen to sign-up; the wait
        // ends once the server holds a code for the phone.
        click(verify, R.id.tv_valid)
        waitFor("sign-up code") { server.lastSmsCode(phone) != null }
        assertEquals("注册即代表您已同意 用户协议、隐私条款", verify.findViewById<TextView>(R.id.tv_tip).text.toString())
        // Tapping the terms line must leave the screen able to finish the sign-up that follows.
        click(verify, R.id.tv_tip)
        signUp(verify, phone)
        assertEquals(phone, data.currentUser()!!.phone)
    }

    @Test
    fun backOnThePersonalInfoDialogStillLogsIn() {
        val phone = freshPhone("137")
        data.logout(null)
        val verify = codeScreen(phone)
        // Typing the code into the code card submits it, with no button press.
        type(verify, R.id.codeInputCard, server.lastSmsCode(phone))
        waitFor("registered") { (ShadowDialog.getLatestDialog() as? RegisterSuccessDialog)?.isShowing == true }
        // Backing out of the personal-info dialog instead of filling it in must still end in a
        // login.
        ShadowDialog.getLatestDialog().onBackPressed()
        waitFor("logged in") { verify.isFinishing }
        assertEquals(phone, data.currentUser()!!.phone)
    }

    @Test
    fun wrongSmsCodeIsRefused() {
        val phone = freshPhone("136")
        data.logout(null)
        val verify = codeScreen(phone)
        val code = server.lastSmsCode(phone)
        // Picks a code sure to differ from the one sent: 000000, unless the sent code is 000000,
        // in which case 111111.
        type(verify, R.id.codeInputCard, if (code == "000000") "111111" else "000000")
        waitFor("wrong code refused") { verify.findViewById<TextView>(R.id.tv_error).text.isNotEmpty() }
        assertEquals(View.VISIBLE, verify.findViewById<View>(R.id.tv_error).visibility)
        assertEquals("", data.token())
        // A refused code keeps the screen open for another try.
        assertTrue(!verify.isFinishing)
    }

    @Test
    fun emailLoginFromOtherLogins() {
        data.logout(null)
        val other = open(OtherLoginActivity::class.java, Intent().putExtra("back_type", true))
        click(other, R.id.email_login_btn)
        // started gives the intent the other-logins screen launched, and open uses it to bring up
        // the e-mail screen.
        val email = open(EmailLoginActivity::class.java, started(other, "e-mail screen"))
        type(email, R.id.email_id_input, "demo@example.com")
        type(email, R.id.login_pwd_input, "123456")
        click(email, R.id.login_confirm_btn)
        waitFor("e-mail login") { email.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(email).resultCode)
        // The e-mail account belongs to the user with phone 13800000000, and the address typed is
        // saved.
        assertEquals("13800000000", data.currentUser()!!.phone)
        assertEquals("demo@example.com", data.savedEmail())
    }
}
