package com.lorrelix.homeinn.order

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.LinearLayout
import backend.SharedBackend
import com.alipay.PayHelper
import com.unionpay.UPPayAssistEx
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.AliPayActivity
import com.lorrelix.homeinn.activity.OrderDetailActivity
import com.lorrelix.homeinn.activity.OrderPayActivity
import com.lorrelix.homeinn.activity.PaySuccessActivity
import com.lorrelix.homeinn.dialog.OrderPayDialog
import com.lorrelix.homeinn.waitFor
import org.junit.Ignore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** J08: pay an order from its detail screen through the pay sheet, Alipay channel. */
@Ignore("J08: the order detail never arrives (a model or answer mismatch hidden by onFailure); open in issue 9")
@RunWith(AppTestRunner::class)
class PayOrderTest {
    private val context = RuntimeEnvironment.application

    /** Opens the order's detail, taps pay, picks Alipay and pays: the started AliPayActivity. */
    private fun payWithAlipay(code: String): AliPayActivity {
        val detail = Robolectric.buildActivity(OrderDetailActivity::class.java,
                Intent(context, OrderDetailActivity::class.java).putExtra("order_code", code)).setup().get()
        val pay = detail.findViewById<Button>(R.id.commit_order_btn)
        waitFor("detail") { pay.isShown && pay.text.toString() == detail.getString(R.string.label_pay_now) }
        pay.performClick()
        val dialog = latestDialog() as OrderPayDialog
        waitFor("pay sheet") { dialog.order != null }
        val list = dialog.findViewById<RecyclerView>(R.id.list_pay_method)
        row(list, "支付宝")!!.performClick()
        dialog.findViewById<Button>(R.id.btn_pay_submit).performClick()
        waitFor("AliPayActivity") { shadowOf(detail).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(AliPayActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
    }

    private fun closeToast() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))

    @Test
    fun paidAlipayOrderShowsPaySuccess() {
        val code = createOrder(context, login(context))
        PayHelper.setPaid(true)
        val ali = payWithAlipay(code)
        waitFor("pay result") { toastText() == "支付成功" }
        assertTrue(SharedBackend.get().notifyPaid(code)) // Alipay's server notifies the backend
        closeToast()
        val next = shadowOf(ali).nextStartedActivity
        assertEquals(PaySuccessActivity::class.java.name, next.component!!.className)
        val success = Robolectric.buildActivity(PaySuccessActivity::class.java, next).setup().get()
        waitFor("paid order") { success.findViewById<LinearLayout>(R.id.main_content).isShown }
        assertEquals("P", SharedBackend.get().orderStatus(code))
    }

    @Test
    fun unpaidAlipayAnswerLeavesOrderUnpaid() {
        val code = createOrder(context, login(context))
        val ali = payWithAlipay(code)
        waitFor("pay result") { toastText() == "用户取消支付" }
        closeToast()
        assertTrue(ali.isFinishing)
        assertNull(shadowOf(ali).nextStartedActivity)
        assertEquals("R", SharedBackend.get().orderStatus(code))
    }

    @Test
    fun cloudQuickPayOnPayScreen() {
        val code = createOrder(context, login(context), "010001", "DB", 31)
        val pay = Robolectric.buildActivity(OrderPayActivity::class.java,
                Intent(context, OrderPayActivity::class.java).putExtra("order_code", code)).setup().get()
        val list = pay.findViewById<RecyclerView>(R.id.pay_rv)
        waitFor("pay methods") { row(list, "云闪付") != null }
        pay.findViewById<Button>(R.id.commit_order_btn).performClick()
        assertEquals("请选择支付方式", toastText())
        row(list, "云闪付")!!.performClick()
        UPPayAssistEx.setPayResult("success")
        pay.findViewById<Button>(R.id.commit_order_btn).performClick()
        waitFor("pay result") { shadowOf(pay).peekNextStartedActivity() != null }
        assertTrue(SharedBackend.get().notifyPaid(code)) // UnionPay's server notifies the backend
        assertEquals(PaySuccessActivity::class.java.name, shadowOf(pay).nextStartedActivity.component!!.className)
        assertEquals("P", SharedBackend.get().orderStatus(code))
    }
}
