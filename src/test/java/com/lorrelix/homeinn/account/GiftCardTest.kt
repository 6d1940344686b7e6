/*
 * Covers the gift-card flows. Two tests start from an order bought and paid through the API, with
 * the payment notice sent by the backend replacement. One reads the card's password and redeems it
 * on screen, first with a wrong password. The other gives the order away twice. A third test walks
 * the screens from buying to paying to the order detail and records list. The last fills the
 * invoice form's area from the picker wheels.
 */
package com.lorrelix.homeinn.account

import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.SharedBackend
import com.alipay.PayHelper
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.GiftCardActivity
import com.lorrelix.homeinn.activity.GiftCardDetailActivity
import com.lorrelix.homeinn.activity.GiftCardInvoiceActivity
import com.lorrelix.homeinn.activity.GiftCardOrderDetailActivity
import com.lorrelix.homeinn.activity.GiftCardOrderListActivity
import com.lorrelix.homeinn.activity.GiftCardReceiveActivity
import com.lorrelix.homeinn.activity.GiftCardSuccessActivity
import com.lorrelix.homeinn.activity.GiftOrderPayActivity
import com.lorrelix.homeinn.activity.GiftOrderSubmitActivity
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.order.row
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J27: gift cards bought and paid, shown paid; a card's password read, redeemed into the wallet (J28: listed there); a card given; the invoice form's area. */
@RunWith(AppTestRunner::class)
class GiftCardTest {
    private val context = RuntimeEnvironment.application
    /**
     * Getters, not stored values: each access builds a new DataManager and client, so they see the
     * user stored by the latest freshUser.
     */
    private val dm get() = DataManager(context)
    private val api get() = ApiFactory.create(UserAPIService::class.java, dm)

    /** A fresh user's ¥50 gift card order, bought and paid. */
    private fun paidCardOrder(): String {
        freshUser(context)
        val order = api.buyGiftCard(dm.getToken(), 50, 1, "", "", "", "", "", "", 0).execute().body()!!.data!!.order_no
        api.giftcardPay(dm.getToken(), order, 50).execute()
        // notifyPaid stands in for the payment provider's notice and must report success.
        assertTrue(SharedBackend.get().notifyPaid(order))
        return order
    }

    @Test
    fun buyPayRedeem() {
        val order = paidCardOrder()
        val card = api.getDecode(dm.getToken(), order).execute().body()!!.data!!.cards.single()

        val screen = Robolectric.buildActivity(GiftCardReceiveActivity::class.java).setup().get()
        fun redeem(pass: String) {
            screen.findViewById<EditText>(R.id.card_num).setText(card.card_no)
            screen.findViewById<EditText>(R.id.card_pwd).setText(pass)
            screen.findViewById<View>(R.id.receive_btn).performClick()
        }
        // Always wrong: "000000" unless that happens to be the card's password, then "111111".
        redeem("000000".takeIf { it != card.pass } ?: "111111")
        waitFor("refusal") { toastText() != null }
        assertEquals("卡号或密码错误", toastText())
        closeToast()


        redeem(card.pass)
        // Either outcome ends the wait, so a refusal toast fails at the next line instead of
        // waiting out the timeout.
        waitFor("redeemed") { toastText() != null || latestDialog()?.findViewById<TextView>(R.id.alert_content)?.text?.contains("已充入钱包") == true }
        assertEquals(null, toastText())
        latestDialog()!!.findViewById<View>(R.id.btn_left).performClick()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(GiftCardDetailActivity::class.java.name, next.component!!.className)
        assertEquals(card.card_no, next.getStringExtra("card_no"))

        val wallet = Robolectric.buildActivity(com.lorrelix.homeinn.activity.UserWalletDetailActivity::class.java).setup().get()
        // The right tab is clicked only once it is enabled.
        waitFor("sub tab loaded") { wallet.findViewById<View>(R.id.content_tab_right).isEnabled }
        wallet.findViewById<View>(R.id.content_tab_right).performClick()
        val logs = wallet.findViewById<android.support.v7.widget.RecyclerView>(R.id.content_list)
        // The top-up row text joins the label and the card number. The amount must appear as its
        // own text.
        waitFor("top-up listed") { row(logs, "礼品卡充值" + card.card_no)?.let { texts(it).contains("+¥50") } == true }
    }

    @Test
    fun givePaidCard() {
        val order = paidCardOrder()
        // Each call builds a new screen for the same order. The second must be refused because the
        // first already gave the card.
        fun give(): String? {
            val a = Robolectric.buildActivity(com.lorrelix.homeinn.activity.GiveGiftCardActivity::class.java,
                    android.content.Intent().putExtra("order_no", order)).setup().get()
            for ((id, v) in listOf(R.id.phone_text to "13912345678", R.id.name_text to "李四", R.id.email_text to "li.si@example.com",
                    R.id.verify_email_text to "li.si@example.com", R.id.words_text to "生日快乐")) a.findViewById<EditText>(id).setText(v)
            a.findViewById<View>(R.id.give_gift_card_btn).performClick()
            waitFor("answer") { toastText() != null }
            return toastText().also { closeToast() }
        }
        assertEquals("赠送成功", give())
        assertEquals("该订单不能赠送", give())
    }

    @Test
    fun boughtCardsShowPaid() {
        freshUser(context)
        // Registers a package with this name, so a check for it finds it installed.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.eg.android.AlipayGphone" })
        val hub = Robolectric.buildActivity(GiftCardActivity::class.java).setup().get()
        hub.findViewById<View>(R.id.buy_gift_card_btn).performClick()
        val submit = Robolectric.buildActivity(GiftOrderSubmitActivity::class.java, shadowOf(hub).nextStartedActivity).setup().get()
        // The letter is filtered out on input, which the assertion confirms.
        submit.findViewById<EditText>(R.id.buy_self).setText("a5") // pasted: the letter is dropped
        assertEquals("5", submit.findViewById<EditText>(R.id.buy_self).text.toString())
        submit.findViewById<EditText>(R.id.buy_self).setText("100")
        // 100 plus one tap on add makes two cards, so the records row below totals ¥200.
        submit.findViewById<View>(R.id.num_add_btn).performClick() // two cards, no invoice
        submit.findViewById<View>(R.id.commit_order_btn).performClick()
        // Peek waits without consuming the start, which the next line takes.
        waitFor("pay screen") { shadowOf(submit).peekNextStartedActivity() != null }
        val toPay = shadowOf(submit).nextStartedActivity
        val pay = Robolectric.buildActivity(GiftOrderPayActivity::class.java, toPay).setup().get()
        waitFor("order") { pay.findViewById<TextView>(R.id.order_amount_text).text.toString() == "2张" }
        PayHelper.setPaid(true)
        pay.findViewById<View>(R.id.commit_order_btn).performClick()
        waitFor("paid") { toastText() == "支付成功" }
        // The order number comes from the intent that opened the pay screen.
        assertTrue(SharedBackend.get().notifyPaid(toPay.getStringExtra("order_no"))) // Alipay's notice to the server
        closeToast()
        waitFor("success screen") { shadowOf(pay).peekNextStartedActivity() != null }
        val done = Robolectric.buildActivity(GiftCardSuccessActivity::class.java, shadowOf(pay).nextStartedActivity).setup().get()
        done.findViewById<View>(R.id.order_detail).performClick()
        val detail = Robolectric.buildActivity(GiftCardOrderDetailActivity::class.java, shadowOf(done).nextStartedActivity).setup().get()
        waitFor("paid order") { detail.findViewById<TextView>(R.id.order_status_text).text.toString() == context.getString(R.string.label_must_receive) }
        val list = Robolectric.buildActivity(GiftCardOrderListActivity::class.java).setup().get() // the records list says the same
        // The row text must match exactly, amount and status included.
        waitFor("order row") { row(list.findViewById(R.id.order_list), "合计 ¥200  待领取") != null }
    }

    @Test
    fun invoiceFormPicksAnArea() {
        com.lorrelix.homeinn.data.PreferenceManager(context).isFirstAgree = true
        Robolectric.buildActivity(com.lorrelix.homeinn.activity.SplashActivity::class.java).setup() // stores the bundled provinces and cities
        // The picker reads the stored areas, so they must be ready before the form is opened.
        waitFor("provinces stored") { com.lorrelix.homeinn.util.CityRepository.isCountryReady(context) }
        freshUser(context)
        val submit = Robolectric.buildActivity(GiftOrderSubmitActivity::class.java).setup().get()
        submit.findViewById<View>(R.id.layout_invoice).performClick()
        val form = Robolectric.buildActivity(GiftCardInvoiceActivity::class.java, shadowOf(submit).nextStartedActivity).setup().get()
        form.findViewById<View>(R.id.invoice_province_layout).performClick()
        val picker = latestDialog()!!
        picker.findViewById<ben.upsilon.pickerview.WheelView>(R.id.wv_opt1).currentItem = 3
        // Lets work posted by the first wheel's change run before the second wheel is set.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        picker.findViewById<ben.upsilon.pickerview.WheelView>(R.id.wv_opt2).currentItem = 1
        picker.findViewById<View>(R.id.btn_confirm).performClick()
        // The three levels are joined with spaces. The third wheel is left at its default
        // position.
        assertEquals("广东 深圳 南山区", form.findViewById<TextView>(R.id.invoice_area_text).text.toString())
    }
}
