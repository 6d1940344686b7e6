/*
 * Tops up the wallet through the Alipay path twice. The first attempt runs with PayHelper in its
 * default state, where the answer is not success and no screen opens. The second runs after
 * PayHelper.setPaid(true), where the success toast is followed by the success screen carrying the
 * amount. pay types 100, presses the top-up button, then waits for the toast that ends each
 * attempt.
 */
package com.lorrelix.homeinn.account

import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.widget.EditText
import com.alipay.PayHelper
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.WalletAddActivity
import com.lorrelix.homeinn.activity.WalletSuccessActivity
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J28: a wallet top-up through Alipay: cancelled by default, the success screen once the payment answers paid. */
@RunWith(AppTestRunner::class)
class WalletTopUpTest {
    private val context = RuntimeEnvironment.application

    @Test
    fun topUp() {
        freshUser(context)
        // Registers a package under the Alipay app's name with the shadow package manager, so a
        // lookup for that app finds it installed.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.eg.android.AlipayGphone" })
        val add = Robolectric.buildActivity(WalletAddActivity::class.java,
                Intent(context, WalletAddActivity::class.java).putExtra("price", "0")).setup().get()
        fun pay() {
            add.findViewById<EditText>(R.id.balance_price_input).setText("100")
            add.findViewById<View>(R.id.balance_add_btn).performClick()
            waitFor("pay answer") { toastText() != null }
        }
        pay()
        assertEquals(false, toastText() == "支付成功")
        closeToast()
        assertNull(shadowOf(add).nextStartedActivity)

        PayHelper.setPaid(true)
        pay()
        assertEquals("支付成功", toastText())
        closeToast()
        waitFor("success screen") { shadowOf(add).peekNextStartedActivity() != null }
        val next = shadowOf(add).nextStartedActivity
        assertEquals(WalletSuccessActivity::class.java.name, next.component!!.className)
        // The amount typed as the text 100 reaches the success screen as the int 100.
        assertEquals(100, next.getIntExtra("price", 0))
    }
}
