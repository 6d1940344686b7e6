/*
 * Tests the booking form, OrderSubmitActivity, built straight from submitIntent's extras rather
 * than through the hotel screens. Each test fills the guest-name and phone fields, found by their
 * hints, and taps submit. It then waits until the newest dialog is an OrderPayDialog holding the
 * created order. That order is checked against the form adapter's totals and against
 * SharedBackend's own record. Coupon, arrival hour, invoice and scenic tickets are set by tapping
 * their rows and handing results back with receiveResult.
 */
package com.lorrelix.homeinn.order

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import backend.SharedBackend
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.account.freshUser
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.AliPayActivity
import com.lorrelix.homeinn.activity.OrderSubmitActivity
import com.lorrelix.homeinn.activity.ScenicOrderDetailActivity
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.model.Invoice
import com.lorrelix.homeinn.dialog.OrderPayDialog
import com.lorrelix.homeinn.takeStarted
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** J07: fill the booking form and submit it; the new order opens the pay step. */
@RunWith(AppTestRunner::class)
class BookRoomTest {
    /**
     * Robolectric's application context, used by the helpers that read and store the signed-in
     * user.
     */
    private val context = RuntimeEnvironment.application

    /**
     * Signs in, opens the form for one room type, fills the two required fields and submits; the
     * caller checks what the click led to. The list is laid out first because its rows, and so
     * their EditTexts, exist only after layout.
     */
    private fun form(hotel: String, roomType: String, name: String): OrderSubmitActivity {
        val token = login(context)
        val activity = Robolectric.buildActivity(OrderSubmitActivity::class.java, submitIntent(context, token, hotel, roomType)).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.submit_rv)
        layout(rv)
        val edits = views(rv, EditText::class.java)
        edits.first { it.hint == "入住人姓名" }.setText(name)
        edits.first { it.hint == "手机号码" }.setText("13912345678")
        activity.findViewById<Button>(R.id.commit_order_btn).performClick()
        return activity
    }

    @Test
    fun booksTwoHotelsAndOpensPayStep() {
        // The same steps run for two hotel and room-type pairs. Each pass must see a new pay
        // dialog, so the dialog shown before the pass is kept and compared by identity.
        for ((hotel, roomType) in listOf("021002" to "GJ", "010002" to "SW")) {
            val before = latestDialog()
            val activity = form(hotel, roomType, "李四")
            // Without the identity check, the second pass could match the first pass's dialog,
            // whose order is already set.
            waitFor("pay dialog of $hotel") { latestDialog() !== before && (latestDialog() as? OrderPayDialog)?.order != null }
            val order = (latestDialog() as OrderPayDialog).order!!
            assertEquals(hotel, order.hotel_code)
            assertEquals("李四", order.contact_name)
            // The order's pending amount must equal the total that the form's adapter computed.
            assertEquals(activity.adapter.getTotalPrice(), order.pay_info.pending_pay)
            assertTrue(SharedBackend.get().orderStatus(order.order_code) in setOf("R", "W")) // created, unpaid
            // Closing the sheet brings up a confirm dialog, and its left button starts
            // MainActivity on the user tab, as the assertion below requires.
            latestDialog()!!.findViewById<View>(R.id.layout_pay_close).performClick() // leave the sheet: back to the orders
            latestDialog()!!.findViewById<View>(R.id.btn_left).performClick()
            val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
            assertTrue(main.findViewById<RadioButton>(R.id.main_tab_user).isChecked)
        }
    }

    @Test
    fun emptyGuestNameIsRefused() {
        // With an empty name, submit must stop at a toast carrying the contact-name label instead
        // of opening the pay step.
        val activity = form("021001", "SB", "")
        assertEquals(activity.getString(R.string.label_contact_name), toastText())
        assertFalse(latestDialog() is OrderPayDialog)
    }

    /** A new member's coupon comes off the price; the arrival hour and the invoice picked in the form go with the order. */
    @Test
    fun couponAndArrivalHourGoWithTheOrder() {
        // postSendTicket hands the fresh user a coupon. It runs before the form is built, so the
        // form's setup can already find the coupon whose amount is asserted below.
        freshUser(context)
        val token = DataManager(context).getToken()
        ApiFactory.create(UserAPIService::class.java, DataManager(context)).postSendTicket(token).execute()
        val activity = Robolectric.buildActivity(OrderSubmitActivity::class.java, submitIntent(context, token, "021002", "GJ")).setup().get()
        assertEquals(50, activity.adapter.getCouponMoney()) // the coupon is chosen for the stay's night
        val rv = activity.findViewById<RecyclerView>(R.id.submit_rv)
        tap(row(rv, "最晚到店")!!)
        val picker = latestDialog()!!
        // The last hour entry in the picker is clicked, and its tag is the hour as an Int. The
        // backend must store it as hour plus ":00", so a tag of 23 is looked for as
        // "arrd_time":"23:00".
        val hour = views(picker.findViewById(R.id.time_container), View::class.java).last { it.id == R.id.check_layout }
                .also { it.performClick() }.tag as Int
        picker.findViewById<View>(R.id.check_btn_yes).performClick()
        tap(row(rv, "发票")!!)
        // The invoice row starts an activity for result. receiveResult passes back an Invoice
        // under "invoice_data" as that screen would when one is picked.
        val invoices = shadowOf(activity).nextStartedActivityForResult.intent // the invoice list hands back the one picked
        shadowOf(activity).receiveResult(invoices, Activity.RESULT_OK, Intent().putExtra("invoice_data", Invoice().apply { invoice_head = "王五"; type = 1 }))
        // Laid out again after the result, so the EditTexts are taken from the rows as they now
        // stand.
        layout(rv)
        views(rv, EditText::class.java).first { it.hint == "入住人姓名" }.setText("王五")
        views(rv, EditText::class.java).first { it.hint == "手机号码" }.setText("13912345678")
        activity.findViewById<Button>(R.id.commit_order_btn).performClick()
        waitFor("pay dialog") { (latestDialog() as? OrderPayDialog)?.order != null }
        val order = (latestDialog() as OrderPayDialog).order!!
        assertEquals(activity.adapter.getTotalPrice(), order.pay_info.pending_pay)
        // The order is read back from the backend's HTTP API with the user's token, so the check
        // covers what was sent and not what the app displays.
        assertTrue(URL(SharedBackend.get().baseUrl() + "api/v5/orders/${order.order_code}?auth_token=$token").readText()
                .contains("\"arrd_time\":\"$hour:00\""))
        // The checkout record must carry, as its title, the invoice head set above.
        assertTrue(URL(SharedBackend.get().baseUrl() + "api/v5/checkout/${order.order_code}?auth_token=$token").readText().contains("\"title\":\"王五\""))
    }

    /** Scenic tickets added in the form come into its total and the order's price, and are paid with the stay. */
    @Test
    fun ticketsArePaidWithTheStay() {
        val token = login(context)
        val activity = Robolectric.buildActivity(OrderSubmitActivity::class.java, submitIntent(context, token, "021001", "DB")).setup().get()
        // The room-only total, read before any tickets are added.
        val room = activity.adapter.getTotalPrice()
        val rv = activity.findViewById<RecyclerView>(R.id.submit_rv)
        tap(row(rv, "景点门票")!!)
        val step = shadowOf(activity).nextStartedActivityForResult.intent // the ticket step hands back its ticket order
        shadowOf(activity).receiveResult(step, Activity.RESULT_OK, Intent().putExtra("json",
                """{"product_name":"外滩游船","goods":[{"goods_name":"观光游船成人票","price":120,"amount":2,"visit_date":"2030-01-01"}]}"""))
        // Two tickets at 120 each add 240, so a room total of 300 must read "540元".
        assertEquals("${room + 240}元", activity.findViewById<TextView>(R.id.order_price_text).text.toString())
        layout(rv)
        views(rv, EditText::class.java).first { it.hint == "入住人姓名" }.setText("赵六")
        views(rv, EditText::class.java).first { it.hint == "手机号码" }.setText("13912345678")
        activity.findViewById<Button>(R.id.commit_order_btn).performClick()
        waitFor("pay sheet") { (latestDialog() as? OrderPayDialog)?.order != null }
        val sheet = latestDialog() as OrderPayDialog
        assertEquals("待支付金额  ¥${room + 240}", sheet.findViewById<TextView>(R.id.tv_pay_tittle).text.toString())
        val code = sheet.order!!.order_code
        tap(row(sheet.findViewById(R.id.list_pay_method), "支付宝")!!)
        sheet.findViewById<Button>(R.id.btn_pay_submit).performClick()
        Robolectric.buildActivity(AliPayActivity::class.java, takeStarted(AliPayActivity::class.java)).setup() // not the ticket step's start
        // Polled until the backend accepts the payment notice for this order's code.
        waitFor("Alipay's server notice") { SharedBackend.get().notifyPaid(code) }
        val tickets = Robolectric.buildActivity(ScenicOrderDetailActivity::class.java, Intent().putExtra("order_code", code)).setup().get()
        // The ticket order's detail shows only the ticket part, 240, not the combined price.
        waitFor("ticket order") { tickets.findViewById<TextView>(R.id.order_price_text).text == "240" }
        assertEquals("已支付", tickets.findViewById<TextView>(R.id.order_status_text).text.toString())
    }
}
