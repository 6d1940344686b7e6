/*
 * Signs in through WeChat and QQ with a scripted sign-in result. UMShareAPI.setSignInResult sets
 * the uid the sign-in returns, and install registers the client app's package so the app finds it
 * installed. The first WeChat sign-in with an unknown uid leads to phone binding and registration;
 * the second, with the same uid, signs straight in. The bindings screen then unbinds WeChat and
 * binds QQ with a new scripted uid. The scripted result is cleared after each test.
 */
package com.lorrelix.homeinn.user

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.OtherLoginActivity
import com.lorrelix.homeinn.activity.UserBindingCodeActivity
import com.lorrelix.homeinn.activity.UserBindingStatusActivity
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.RegisterSuccessDialog
import com.lorrelix.homeinn.waitFor
import com.umeng.socialize.UMShareAPI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J17 WeChat sign-in binding a new phone, then signing in directly; J21 the bindings screen unbinds it and binds QQ. */
@RunWith(AppTestRunner::class)
class ThirdPartyTest {
    private val app = RuntimeEnvironment.getApplication()
    private val data = DataManager(app)

    @After
    fun cancelSignIns() = UMShareAPI.setSignInResult(null)

    /**
     * Adds a package with this name to the Robolectric package manager, so lookups for it find an
     * installed app.
     */
    private fun install(pkg: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().also { it.packageName = pkg } })

    private fun wechatLogin(): OtherLoginActivity {
        val other = open(OtherLoginActivity::class.java, Intent().putExtra("back_type", true))
        other.findViewById<View>(R.id.wx_login_btn).performClick()
        return other
    }

    private fun status(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun wechatAccountBindsNewPhoneThenSignsInAndBindingsAreManaged() {
        install("com.tencent.mm")
        val phone = freshPhone("137")
        data.logout(null)
        // The uid includes the fresh phone, so it is new to the backend on each run and the first
        // sign-in has to bind a phone.
        UMShareAPI.setSignInResult(mapOf("uid" to "wx-$phone"))

        val other = wechatLogin()
        val toBind = started(other, "binding screen")
        // The binding screen is told in "type" which kind of account is being bound.
        assertEquals("WX", toBind.getStringExtra("type"))
        val bind = open(UserBindingCodeActivity::class.java, toBind)
        bind.findViewById<EditText>(R.id.bind_phone_input).setText(phone)
        bind.findViewById<View>(R.id.txt_bind_get_code_by_phone).performClick()
        // Waits both for the backend to hold a code and for the get-code button's text to end in
        // "s".
        waitFor("sign-up code") { server.lastSmsCode(phone) != null && status(bind, R.id.txt_bind_get_code_by_phone).endsWith("s") }
        bind.findViewById<EditText>(R.id.bind_code_input).setText(server.lastSmsCode(phone))
        bind.findViewById<View>(R.id.bind_next_btn).performClick()
        waitFor("registered") { (ShadowDialog.getLatestDialog() as? RegisterSuccessDialog)?.isShowing == true }
        // The personal-info dialog is cancelled, as signUp does.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_cancel).performClick()
        waitFor("bound and logged in") { bind.isFinishing }
        assertEquals(phone, data.currentUser()!!.phone)

        data.logout(null)
        val again = wechatLogin()
        // With the same uid, now bound, the screen finishes without asking for a phone.
        waitFor("signed in with WeChat") { again.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(again).resultCode)
        assertEquals(phone, data.currentUser()!!.phone)

        // J21
        val bindings = open(UserBindingStatusActivity::class.java)
        waitFor("bindings") { status(bindings, R.id.txt_wx_binding_status) == "已绑定" }
        bindings.findViewById<View>(R.id.change_wx_binding_btn).performClick()
        (ShadowDialog.getLatestDialog() as HomeInnAlertDialog).findViewById<View>(R.id.btn_right).performClick()
        // A toast reports the unbinding; it is dismissed directly here and the status text is then
        // awaited.
        waitFor("unbound") { (ShadowDialog.getLatestDialog() as? HomeInnToastDialog)?.isShowing == true }
        ShadowDialog.getLatestDialog().dismiss()
        waitFor("WeChat unbound") { status(bindings, R.id.txt_wx_binding_status) == "未绑定" }

        install("com.tencent.mobileqq")
        // A QQ uid built from the same phone is set before the bind button, so that sign-in
        // returns it.
        UMShareAPI.setSignInResult(mapOf("uid" to "qq-$phone"))
        bindings.findViewById<View>(R.id.change_qq_binding_btn).performClick()
        // No confirmation dialog is handled for binding; the status changes once the scripted
        // sign-in result is used.
        waitFor("QQ bound") { status(bindings, R.id.txt_qq_binding_status) == "已绑定" }
    }
}
