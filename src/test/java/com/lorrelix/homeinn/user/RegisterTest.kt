/*
 * Registers a fresh number through the separate registration screens: the code arrives by SMS,
 * then a name and password are chosen. It checks that the flow hands back to the login screen,
 * then that a password login works and brings back the chosen name.
 */
package com.lorrelix.homeinn.user

import android.content.Intent
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.LoginActivity
import com.lorrelix.homeinn.activity.RegisterActivity
import com.lorrelix.homeinn.activity.RegisterValidActivity
import com.lorrelix.homeinn.activity.SettingPwdActivity
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** J19: the separate registration flow (number, code, name and password), then a login with that password. */
@RunWith(AppTestRunner::class)
class RegisterTest {
    @Test
    fun registersWithPasswordThenLogsIn() {
        val phone = freshPhone("133")
        val reg = open(RegisterActivity::class.java, Intent().putExtra("from", "login"))
        type(reg, R.id.tel_input, phone)
        click(reg, R.id.next_btn)
        // The code is sent when the number is submitted, and its toast is closed before the next
        // screen is read.
        closeToast("code sent")
        val valid = open(RegisterValidActivity::class.java, started(reg, "code screen"))
        type(valid, R.id.code_input, server.lastSmsCode(phone))
        click(valid, R.id.next_btn)
        val setting = open(SettingPwdActivity::class.java, started(valid, "password screen"))
        type(setting, R.id.name_input, "李四")
        type(setting, R.id.pwd_input, "pass1234")
        click(setting, R.id.next_btn)
        closeToast("registered")
        val back = started(setting, "back to login")
        // Registration ends by starting the login screen, flagged with register_success.
        assertEquals(LoginActivity::class.java.name, back.component!!.className)
        assertTrue(back.getBooleanExtra("register_success", false))

        val data = DataManager(RuntimeEnvironment.getApplication())
        // Logging out first means the user read at the end comes from the password login alone.
        data.logout(null)
        val pwd = passwordLogin(phone, "pass1234")
        waitFor("password login") { pwd.isFinishing }
        assertEquals("李四", data.currentUser()!!.name)
    }
}
