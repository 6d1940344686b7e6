/*
 * Runs a renewal from start to finish against the backend. A fresh user gets a paid order arriving
 * today and chooses its room. The order list's checked-in row then leads through the renew button
 * into SelfServiceRenewActivity, and its submit raises an OrderPayDialog. The steps must run in
 * this order: the checked-in row only appears after the room choice, and the renew screen is built
 * from the intent the list started. The dialog's order is the renewal, so its dates are checked
 * rather than the first stay's.
 */
package com.lorrelix.homeinn.order

import android.support.v7.widget.RecyclerView
import android.view.View
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.account.freshUser
import com.lorrelix.homeinn.activity.SelfServiceRenewActivity
import com.lorrelix.homeinn.activity.UserOrderActivity
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.OrderPayDialog
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

/** J12: a stay checked in by choosing its room on the arrival day is renewed by one night from the order list; the renewal opens the pay step. */
@RunWith(AppTestRunner::class)
class RenewTest {
    private val context = RuntimeEnvironment.application

    @Test
    fun renewOneNight() {
        freshUser(context)
        // Offset 0 puts the arrival on today, so the room choice below counts as checking in on
        // the arrival day. The token is the one freshUser just stored.
        val code = paidOrder(context, DataManager(context).getToken(), "010001", "DB", 0)
        chooseRoom(roomList(context, code)) // self-service check-in
        val list = Robolectric.buildActivity(UserOrderActivity::class.java).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.order_list)
        waitFor("checked-in stay") { row(rv, "已入住") != null }
        clickText(row(rv, "已入住")!!, "续住")
        // The renew screen is built from the intent the list really started, so it gets whatever
        // order the click passed.
        val renew = Robolectric.buildActivity(SelfServiceRenewActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        val submit = renew.findViewById<View>(R.id.renew_commit_order_btn)
        val price = renew.findViewById<android.widget.TextView>(R.id.renew_order_price_text)
        // Submit waits until both loads have landed: the price text ends with its currency suffix,
        // and the seed user's phone number shows somewhere on the screen.
        waitFor("renew prices and the stay's guest") { price.text.endsWith("元") &&
                views(renew.window.decorView, android.widget.TextView::class.java).any { it.text.contains("13800000000") } }
        submit.performClick()
        waitFor("renewal pay step") { (latestDialog() as? OrderPayDialog)?.order != null }
        val order = (latestDialog() as OrderPayDialog).order!!
        // The renewed night starts tomorrow and ends the day after. If today were the 10th, the
        // order must read the 11th and the 12th.
        assertEquals(LocalDate.now().plusDays(1).toString(), order.start_date)
        assertEquals(LocalDate.now().plusDays(2).toString(), order.end_date)
    }
}
