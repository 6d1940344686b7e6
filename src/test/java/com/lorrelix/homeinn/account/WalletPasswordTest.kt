package com.lorrelix.homeinn.account

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.WalletPwdSettingActivity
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

    @Test
    fun setThenChange() {
        freshUser(context, "11010119900101" + (System.nanoTime() % 10000).toString().padStart(4, '0'))
        assertTrue(submit(1, null, "123456").first.isFinishing)
        val (wrong, msg) = submit(0, "654321", "112233")
        assertEquals("原密码错误", msg)
        assertTrue(!wrong.isFinishing)
        assertTrue(submit(0, "123456", "112233").first.isFinishing)
    }
}
