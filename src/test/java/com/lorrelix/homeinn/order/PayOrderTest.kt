/*
 * Pays hotel orders through each channel the app offers and checks the screens that follow and the
 * order's status as the backend reports it. Most tests create an order, open its detail screen and
 * tap pay to reach the pay sheet, then pick a method there and submit. The sheet, the dialogs it
 * raises and the started intents are read back through the latest dialog and the detail's shadow.
 * Payment helpers are switched to the wanted answer before the tap, and notifyPaid plays the
 * server notice that settles an order.
 */
package com.lorrelix.homeinn.order

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import backend.SharedBackend
import com.alipay.PayHelper
import com.unionpay.UPPayAssistEx
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.AliPayActivity
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.OrderSubmitActivity
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.alicredit.AliCreditActivity
import com.lorrelix.homeinn.alicredit.AliCreditValidActivity
import com.lorrelix.homeinn.alicredit.AliCreditWebActivity
import com.lorrelix.homeinn.activity.OrderDetailActivity
import com.lorrelix.homeinn.activity.OrderPayActivity
import com.lorrelix.homeinn.activity.PaySuccessActivity
import com.lorrelix.homeinn.activity.UnionPayActivity
import com.lorrelix.homeinn.activity.UnionVerifyActivity
import com.lorrelix.homeinn.activity.WechatPayActivity
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.account.freshUser
import com.lorrelix.homeinn.model.OrderInfo
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.BeforePayDialog
import com.lorrelix.homeinn.dialog.OrderPayDialog
import com.lorrelix.homeinn.dialog.WalletPwdDialog
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** J08: pay an order from its detail screen through the pay sheet's channels, and on the pay screen (cloud pay). */
@RunWith(AppTestRunner::class)
class PayOrderTest {
    private val context = RuntimeEnvironment.application

    /** Opens the order's detail and taps pay: the detail screen, once its pay sheet has the order. */
    private fun paySheet(code: String): OrderDetailActivity {
        val detail = Robolectric.buildActivity(OrderDetailActivity::class.java,
                Intent(context, OrderDetailActivity::class.java).putExtra("order_code", code)).setup().get()
        val pay = detail.findViewById<Button>(R.id.commit_order_btn)
        // The tap waits until the button is visible and reads pay now. The sheet counts as ready
        // only once its dialog holds the order.
        waitFor("detail") { pay.isShown && pay.text.toString() == detail.getString(R.string.label_pay_now) }
        pay.performClick()
        waitFor("pay sheet") { (latestDialog() as? OrderPayDialog)?.order != null }
        return detail
    }

    /** Picks [method] in the pay sheet and submits. */
    private fun submit(method: String) {
        val dialog = latestDialog() as OrderPayDialog
        // row gives null when no row shows the method, and !! then fails the test with a null
        // pointer.
        tap(row(dialog.findViewById(R.id.list_pay_method), method)!!)
        dialog.findViewById<Button>(R.id.btn_pay_submit).performClick()
    }

    private fun alipay(detail: Activity): AliPayActivity {
        submit("支付宝")
        // peekNextStartedActivity leaves the intent in the queue, so the next line can still take
        // it.
        waitFor("AliPayActivity") { shadowOf(detail).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(AliPayActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
    }

    private fun typePassword(pwd: WalletPwdDialog, digits: String) {
        val keys = listOf(R.id.pwd_0, R.id.pwd_1, R.id.pwd_2, R.id.pwd_3, R.id.pwd_4, R.id.pwd_5, R.id.pwd_6, R.id.pwd_7, R.id.pwd_8, R.id.pwd_9)
        // Each character's distance from '0' picks its key: '7' - '0' is 7, so pwd_7 is clicked.
        // Only the digits 0 to 9 map to a key; any other character is out of range.
        digits.forEach { pwd.findViewById<android.view.View>(keys[it - '0']).performClick() }
    }

    /**
     * Moves the main looper's clock on four seconds and runs what was posted up to then. The tests
     * do this after a toast, before reading what follows.
     */
    private fun closeToast() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))

    @Test
    fun paidAlipayOrderShowsPaySuccess() {
        val code = createOrder(context, login(context))
        // The pay helper is switched to answer paid. The unpaid test, which leaves it alone, sees
        // the user-cancelled toast instead.
        PayHelper.setPaid(true)
        val ali = alipay(paySheet(code))
        waitFor("pay result") { toastText() == "支付成功" }
        // notifyPaid must return true here for the status check below to read P.
        assertTrue(SharedBackend.get().notifyPaid(code)) // Alipay's server notifies the backend
        closeToast()
        val next = shadowOf(ali).nextStartedActivity
        assertEquals(PaySuccessActivity::class.java.name, next.component!!.className)
        val success = Robolectric.buildActivity(PaySuccessActivity::class.java, next).setup().get()
        waitFor("paid order") { success.findViewById<LinearLayout>(R.id.main_content).isShown }
        assertEquals("P", SharedBackend.get().orderStatus(code))
        // A copy of the same intent with the guarantee pay type shows the guarantee description
        // instead.
        val guaranteed = Robolectric.buildActivity(PaySuccessActivity::class.java, Intent(next).putExtra("pay_type", PaySuccessActivity.TYPE_GUARANTEE)).setup().get()
        waitFor("guaranteed order") { guaranteed.findViewById<LinearLayout>(R.id.main_content).isShown }
        assertEquals(context.getString(R.string.label_guarantee_successful_des), guaranteed.findViewById<TextView>(R.id.pay_des).text.toString())
        // Backing out of the result starts the main screen, which opens on the home tab.
        success.onBackPressed()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(success).nextStartedActivity).setup().get()
        assertTrue(main.findViewById<RadioButton>(R.id.main_tab_home).isChecked)
    }

    @Test
    fun unpaidAlipayAnswerLeavesOrderUnpaid() {
        val code = createOrder(context, login(context))
        val ali = alipay(paySheet(code))
        waitFor("pay result") { toastText() == "用户取消支付" }
        closeToast()
        // After the cancel answer the Alipay screen finishes without starting another screen, and
        // the order stays in status R.
        assertTrue(ali.isFinishing)
        assertNull(shadowOf(ali).nextStartedActivity)
        assertEquals("R", SharedBackend.get().orderStatus(code))
    }

    /** The order is cancelled (elsewhere) while its pay sheet is open: the payment is refused. */
    @Test
    fun cancelledOrderIsNotPaid() {
        val token = login(context)
        val code = createOrder(context, token, "010001", "DB", 34)
        val detail = paySheet(code)
        // The cancel goes straight to the order API while the sheet, opened before it, still holds
        // the order as it was.
        ApiFactory.create(OrderAPIService::class.java, DataManager(context)).postCancelOrder(code, "010001", token, "android").execute()
        PayHelper.setPaid(true)
        alipay(detail)
        waitFor("refusal") { toastText() == "订单已取消，无需支付" }
        // Resets the helper so the paid answer does not carry into tests run after this one.
        PayHelper.setPaid(false)
        assertEquals("C", SharedBackend.get().orderStatus(code))
    }

    /** Wallet: a wrong password is refused in the password sheet; the right one pays and opens the result. */
    @Test
    fun walletWrongPasswordRefusedThenPaid() {
        val code = createOrder(context, login(context), "010001", "DB", 35)
        val detail = paySheet(code)
        submit("钱包支付")
        waitFor("password sheet") { (latestDialog() as? WalletPwdDialog)?.isShowing == true }
        val pwd = latestDialog() as WalletPwdDialog
        fun type(digits: String) = typePassword(pwd, digits)
        type("123456")
        waitFor("refused") { pwd.findViewById<TextView>(R.id.pwd_tip_text).text.toString() == "钱包密码错误" }
        // The refused password leaves the order unpaid, and the right one is then typed into the
        // same sheet.
        assertEquals("R", SharedBackend.get().orderStatus(code))
        type("888888")
        waitFor("paid") { shadowOf(detail).peekNextStartedActivity()?.component?.className == PaySuccessActivity::class.java.name }
        assertEquals("P", SharedBackend.get().orderStatus(code))
    }

    /** WeChat, UnionPay card and Huabei each open their own step from the sheet; nothing pays the order. */
    @Test
    fun otherChannelsOpenTheirStep() {
        val code = createOrder(context, login(context), "010001", "DB", 36)
        // Each method gets its own pay sheet on the same order. UnionPay passes if either of its
        // two screens starts. The sheet is dismissed before the next round so latestDialog finds
        // the new one.
        for ((method, screens) in listOf("微信支付" to setOf(WechatPayActivity::class.java), "花呗分期" to setOf(AliPayActivity::class.java),
                "银联支付" to setOf(UnionPayActivity::class.java, UnionVerifyActivity::class.java))) {
            val detail = paySheet(code)
            submit(method)
            waitFor(method) { shadowOf(detail).peekNextStartedActivity() != null }
            val next = shadowOf(detail).nextStartedActivity
            assertTrue(method, screens.any { it.name == next.component!!.className })
            if (method == "花呗分期") assertEquals("huabei", next.getStringExtra("pay_type"))
            latestDialog()?.dismiss()
        }
        // None of the three steps pays: the order is still in status R after all of them.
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
        // With no method chosen, the commit only raises the choose-a-method toast.
        assertEquals("请选择支付方式", toastText())
        tap(row(list, "云闪付")!!)
        // The UnionPay helper's answer is set before the tap that reaches it.
        UPPayAssistEx.setPayResult("success")
        pay.findViewById<Button>(R.id.commit_order_btn).performClick()
        waitFor("pay result") { shadowOf(pay).peekNextStartedActivity() != null }
        assertTrue(SharedBackend.get().notifyPaid(code)) // UnionPay's server notifies the backend
        assertEquals(PaySuccessActivity::class.java.name, shadowOf(pay).nextStartedActivity.component!!.className)
        assertEquals("P", SharedBackend.get().orderStatus(code))
    }

    /** A phone with a secure element offers its own row; the pay goes to UnionPay as android_pay, and the sheet then shows the order paid. */
    @Test
    fun phonePayThroughSecureElement() {
        // The secure element's row is offered only while this pay info is set. The finally block
        // clears it even when an assertion fails, so later tests see no such row.
        UPPayAssistEx.setSEPayInfo("Huawei Pay", "04")
        try {
            val code = createOrder(context, login(context), "010001", "DB", 37)
            val detail = paySheet(code)
            submit("Huawei Pay")
            // notifyPaid is called again on each try until it returns true.
            waitFor("UnionPay payment") { SharedBackend.get().notifyPaid(code) } // UnionPay's server notifies the backend
            (latestDialog() as OrderPayDialog).onWindowFocusChanged(true) // back from the wallet app
            waitFor("pay result") { shadowOf(detail).peekNextStartedActivity()?.component?.className == PaySuccessActivity::class.java.name }
        } finally {
            UPPayAssistEx.setSEPayInfo(null, null)
        }
    }

    /** Bank of Shanghai: its notice first, then the bank's pay page; the bank's notice pays the order. */
    @Test
    fun bankOfShanghaiOpensBankPage() {
        val code = createOrder(context, login(context), "010001", "DB", 38)
        val detail = paySheet(code)
        submit("上海银行")
        (latestDialog() as BeforePayDialog).findViewById<Button>(R.id.btn_pay_now).performClick()
        // Confirming the bank's notice starts its pay page as a web screen. Until the bank's
        // notice arrives, the order stays R.
        waitFor("bank page") { shadowOf(detail).peekNextStartedActivity() != null }
        val page = shadowOf(detail).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        assertTrue(page.getStringExtra("url_data")!!.contains("pay/shpay"))
        assertEquals("R", SharedBackend.get().orderStatus(code))
        assertTrue(SharedBackend.get().notifyPaid(code))
        assertEquals("P", SharedBackend.get().orderStatus(code))
    }

    /** Credit stay: checked when booking, offered by the pay sheet, authorized on Alipay's page; the order then shows as credit stay. */
    @Test
    fun creditStayBookedAndAuthorized() {
        // Credit stay is chosen in the submit list, and confirming its dialog asks the credit
        // check screen for a result. That result is later handed back to the form.
        val form = Robolectric.buildActivity(OrderSubmitActivity::class.java, submitIntent(context, login(context), "021002", "GJ")).setup().get()
        val rv = form.findViewById<RecyclerView>(R.id.submit_rv)
        tap(row(rv, "信用住")!!)
        latestDialog()!!.findViewById<TextView>(R.id.right_btn).performClick()
        val check = shadowOf(form).nextStartedActivityForResult
        val valid = Robolectric.buildActivity(AliCreditValidActivity::class.java, check.intent).setup().get()
        valid.findViewById<Button>(R.id.valid_btn).performClick()
        waitFor("credit check") { valid.findViewById<TextView>(R.id.valid_result_text).text.toString() == valid.getString(R.string.label_credit_valid_success) }
        valid.findViewById<Button>(R.id.btn_done).performClick()
        // Handing back the check's result code and intent is what the form's adapter must show as
        // credit used.
        shadowOf(form).receiveResult(check.intent, shadowOf(valid).resultCode, shadowOf(valid).resultIntent)
        assertTrue(form.adapter.isCreditUsed())
        // Rows exist only after layout, so the guest fields are found by their hints once the list
        // is laid out.
        layout(rv)
        views(rv, EditText::class.java).first { it.hint == "入住人姓名" }.setText("测试用户")
        views(rv, EditText::class.java).first { it.hint == "手机号码" }.setText("13912345678")
        form.findViewById<Button>(R.id.commit_order_btn).performClick()
        waitFor("pay sheet") { (latestDialog() as? OrderPayDialog)?.order != null }
        // The order code comes from the pay sheet, since this order was made by the form, not by
        // createOrder.
        val code = (latestDialog() as OrderPayDialog).order!!.order_code
        submit("信用住")
        waitFor("credit page") { shadowOf(form).peekNextStartedActivity()?.component?.className == AliCreditWebActivity::class.java.name }
        val web = Robolectric.buildActivity(AliCreditWebActivity::class.java, shadowOf(form).nextStartedActivity).setup().get()
        waitFor("Alipay's page") { shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl?.contains("pay/ali_credit") == true }
        assertTrue(SharedBackend.get().notifyPaid(code)) // Alipay's server notifies the backend
        // The result screen is opened by a view intent on the return URL with isSuccess=true, and
        // it must show the success title.
        val result = Robolectric.buildActivity(AliCreditActivity::class.java,
                Intent(Intent.ACTION_VIEW, Uri.parse("homeinns://alicredit?isSuccess=true"))).setup().get()
        assertEquals(result.getString(R.string.label_alicredit_success), result.findViewById<TextView>(R.id.top_title).text.toString())
        val detail = Robolectric.buildActivity(OrderDetailActivity::class.java,
                Intent(context, OrderDetailActivity::class.java).putExtra("order_code", code)).setup().get()
        // The order's detail then labels its button for credit stay instead of pay now.
        waitFor("credit order") { detail.findViewById<Button>(R.id.commit_order_btn).text.toString() == detail.getString(R.string.label_ali_credit) }
    }

    /** Group pay: a wallet holding less than the order needs pays its part, and the chosen channel is asked for the rest. */
    @Test
    fun groupPayWalletPartThenAlipay() {
        // nanoTime modulo 100,000,000 gives at most eight digits, padded with leading zeros: 4321
        // becomes 00004321. Every ID is therefore the ten-character prefix plus eight digits.
        freshUser(context, "1101011990" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0')) // ID numbers are one per user
        val dm = DataManager(context)
        val token = dm.getToken()
        val users = ApiFactory.create(UserAPIService::class.java, dm)
        users.setWalletPwd(token, Utils.getPubPar("888888")).execute()
        // The top-up of 100 answers with a sign string. Its out_trade_no value is cut between
        // 'out_trade_no=' and the next '&' (or runs to the end if none follows), and notifying it
        // paid credits the wallet.
        val sign = users.postAddBalance(token, "android", 100).execute().body()!!.data!!
        assertTrue(SharedBackend.get().notifyPaid(sign.substringAfter("out_trade_no=").substringBefore("&")))
        // The refreshed user, with its token put back, is stored so the app sees the new balance.
        dm.saveUser(users.getUserInfo(token).execute().body()!!.data!!.apply { auth_token = token })
        val code = createOrder(context, token, "010001", "DB", 39)
        val detail = paySheet(code)
        val dialog = latestDialog() as OrderPayDialog
        // pending_pay is read before paying so the amount handed on below can be checked.
        val pending = dialog.order!!.pay_info.pending_pay
        tap(row(dialog.findViewById(R.id.list_pay_method), "钱包支付")!!)
        dialog.findViewById<Button>(R.id.btn_pay_submit).performClick()
        assertEquals("请选择支付方式", toastText()) // the wallet alone does not cover the order
        closeToast()
        tap(row(dialog.findViewById(R.id.list_pay_method), "支付宝")!!)
        dialog.findViewById<Button>(R.id.btn_pay_submit).performClick()
        waitFor("password sheet") { (latestDialog() as? WalletPwdDialog)?.isShowing == true }
        typePassword(latestDialog() as WalletPwdDialog, "888888")
        waitFor("Alipay for the rest") { shadowOf(detail).peekNextStartedActivity() != null }
        val rest = shadowOf(detail).nextStartedActivity
        assertEquals(AliPayActivity::class.java.name, rest.component!!.className)
        // The wallet pays its 100 and Alipay is asked for the rest: with a pending of 300, the
        // intent would carry 200.
        assertEquals(pending - 100, (rest.getSerializableExtra("order_item") as OrderInfo).pay_info.pending_pay)
        // Only part is paid, so the order is still in status R.
        assertEquals("R", SharedBackend.get().orderStatus(code))
    }
}
