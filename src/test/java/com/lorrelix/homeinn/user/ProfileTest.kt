/*
 * Walks one fresh account through editing its profile, and another through closing it, checking
 * DataManager and the server afterwards. The first test must keep its order. Each password or
 * phone change ends the session, so it logs in again with the new password or number before going
 * on. Its last check also needs the name set at the start to survive the phone change. The second
 * test leaves the app for the close-account web page and talks to it over plain HTTP.
 */
package com.lorrelix.homeinn.user

import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.ChangePwdActivity
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.PhoneConfirmActivity
import com.lorrelix.homeinn.activity.PhoneChangeActivity
import com.lorrelix.homeinn.activity.PhoneVerifyActivity
import com.lorrelix.homeinn.activity.UpdateCtfActivity
import com.lorrelix.homeinn.activity.UserDetailActivity
import com.lorrelix.homeinn.activity.UserNameModifyActivity
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J20: name, ID document, login password and phone edited; log out; close the account. */
@RunWith(AppTestRunner::class)
class ProfileTest {
    private val data = DataManager(RuntimeEnvironment.getApplication())

    /**
     * Logs in through the password screen and waits for it to finish itself, which is the sign
     * that login succeeded.
     */
    private fun login(phone: String, password: String) {
        val a = passwordLogin(phone, password)
        waitFor("logged in as $phone") { a.isFinishing }
    }

    @Test
    fun profileIsEditedThenUserLogsOut() {
        val phone = freshPhone("135")
        data.logout(null)
        // The account is made by SMS sign-up and then given a password by reset, because the later
        // password steps need one.
        signUp(codeScreen(phone), phone)
        resetPassword(phone, "abc12345")
        login(phone, "abc12345")

        val detail = open(UserDetailActivity::class.java)
        click(detail, R.id.user_name_layout)
        val name = open(UserNameModifyActivity::class.java, started(detail, "name screen"))
        type(name, R.id.txt_new_user_name, "张三丰")
        click(name, R.id.save_name_btn)
        closeToast("name saved")
        assertEquals("张三丰", data.currentUser()!!.name)

        val ctf = open(UpdateCtfActivity::class.java)
        // Fifteen digits is not the 18-character ID form, so it is refused; the next number, 17
        // digits and an X, is accepted.
        type(ctf, R.id.ctf_input, "123456789012345")
        click(ctf, R.id.ctf_yes_btn)
        assertEquals("请填写正确的身份证号", closeToast("bad ID refused"))
        type(ctf, R.id.ctf_input, "11010119900307002X")
        click(ctf, R.id.ctf_yes_btn)
        closeToast("ID saved")
        assertTrue(ctf.isFinishing)

        val pwd = open(ChangePwdActivity::class.java)
        type(pwd, R.id.old_pwd_input, "abc12345")
        type(pwd, R.id.new_pwd_input, "xyz12345")
        click(pwd, R.id.edit_commit_btn)
        closeToast("password changed")
        // Changing the password drops the token and sends the app to the main screen with its user
        // tab selected.
        assertEquals("", data.token())
        assertTrue(open(MainActivity::class.java, started(pwd, "main screen")).findViewById<RadioButton>(R.id.main_tab_user).isChecked)
        login(phone, "xyz12345")

        val newPhone = freshPhone("134")
        val verify = open(PhoneVerifyActivity::class.java)
        type(verify, R.id.pwd_input, "xyz12345")
        click(verify, R.id.next_btn)
        closeToast("password checked")
        val confirm = open(PhoneConfirmActivity::class.java, started(verify, "old phone screen"))
        assertTrue(confirm.findViewById<View>(R.id.code_btn).isEnabled) // no code sent yet, so no wait
        click(confirm, R.id.code_btn)
        closeToast("code sent to the old phone")
        // The codes for the old number and then the new one are read back from the server as they
        // were sent.
        type(confirm, R.id.code_input, server.lastSmsCode(phone))
        click(confirm, R.id.next_btn)
        closeToast("old phone checked")
        val change = open(PhoneChangeActivity::class.java, started(confirm, "new phone screen"))
        type(change, R.id.phone_input, newPhone)
        click(change, R.id.code_btn)
        closeToast("code sent to the new phone")
        type(change, R.id.code_input, server.lastSmsCode(newPhone))
        click(change, R.id.next_btn)
        closeToast("phone changed")
        // Moving to the new number also ends the session.
        assertEquals("", data.token())
        login(newPhone, "xyz12345")

        val again = open(UserDetailActivity::class.java)
        // After logging in with the new number, the profile must still show the name set at the
        // start.
        waitFor("profile shown") { again.findViewById<TextView>(R.id.user_detail_name_text).text.toString() == "张三丰" }
        // The logout button opens a confirmation dialog; its right button logs out and closes the
        // detail screen.
        click(again, R.id.cancel_user_btn)
        (ShadowDialog.getLatestDialog() as HomeInnAlertDialog).findViewById<View>(R.id.btn_right).performClick()
        assertEquals("", data.token())
        assertTrue(again.isFinishing)
    }

    @Test
    fun closingTheAccountOpensItsPageSignedInAndConfirmingEndsIt() {
        val phone = freshPhone("136")
        data.logout(null)
        // The close-account path is reached with only the SMS sign-up login; no password is set
        // here.
        signUp(codeScreen(phone), phone)
        val detail = open(UserDetailActivity::class.java)
        click(detail, R.id.account_logoff_btn)
        val web = open(WebViewActivity::class.java, started(detail, "close account page"))
        val view = shadowOf(web.findViewById<android.webkit.WebView>(R.id.web_view))
        // Robolectric's WebView records the address it is asked to load; the test waits until that
        // address carries the user's auth_code.
        waitFor("page opened with the user's code") { view.lastLoadedUrl?.contains("auth_code=") == true }
        // The page is fetched straight over HTTP, since the shadowed WebView does not render it.
        val page = java.net.URL(view.lastLoadedUrl)
        assertTrue(page.readText().contains("确认注销"))
        // what the page's confirm form posts
        val post = page.openConnection() as java.net.HttpURLConnection
        post.doOutput = true
        // Sends only the first query parameter, so this relies on auth_code coming first in the
        // page address.
        post.outputStream.use { it.write(page.query.substringBefore('&').toByteArray()) }
        assertTrue(post.inputStream.reader().readText().contains("账户已注销"))
        // Once the account is closed, the server keeps no token for the phone.
        assertNull(server.tokenFor(phone))
    }
}
