package com.lorrelix.homeinn.order

import android.content.Intent
import android.view.View
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.SelfServiceRenewActivity
import com.lorrelix.homeinn.dialog.OrderPayDialog
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate

/** J12: renew a paid stay by one night; the renewal order starts on the stay's end date and opens the pay step. */
@RunWith(AppTestRunner::class)
class RenewTest {
    private val context = RuntimeEnvironment.application

    @Test
    fun renewOneNight() {
        val code = paidOrder(context, login(context), "010001", "DB", 70)
        val end = LocalDate.now().plusDays(71).toString()
        val renew = Robolectric.buildActivity(SelfServiceRenewActivity::class.java, Intent(context, SelfServiceRenewActivity::class.java)
                .putExtra("order_code", code).putExtra("hotel_code", "010001").putExtra("hotel_name", "栖居酒店(北京王府井店)")
                .putExtra("room_type", "DB").putExtra("room_name", "大床房").putExtra("end_date", end)).setup().get()
        val submit = renew.findViewById<View>(R.id.renew_commit_order_btn)
        val price = renew.findViewById<android.widget.TextView>(R.id.renew_order_price_text)
        waitFor("renew prices and the stay's guest") { price.text.endsWith("元") &&
                views(renew.window.decorView, android.widget.TextView::class.java).any { it.text.contains("13800000000") } }
        submit.performClick()
        waitFor("renewal pay step") { (latestDialog() as? OrderPayDialog)?.order != null }
        val order = (latestDialog() as OrderPayDialog).order!!
        assertEquals(end, order.start_date)
        assertEquals(LocalDate.now().plusDays(72).toString(), order.end_date)
    }
}
