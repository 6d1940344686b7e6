package com.lorrelix.homeinn.order

import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.EditText
import backend.SharedBackend
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.OrderSubmitActivity
import com.lorrelix.homeinn.dialog.OrderPayDialog
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** J07: fill the booking form and submit it; the new order opens the pay step. */
@RunWith(AppTestRunner::class)
class BookRoomTest {
    private val context = RuntimeEnvironment.application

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
        for ((hotel, roomType) in listOf("021002" to "GJ", "010002" to "SW")) {
            val before = latestDialog()
            val activity = form(hotel, roomType, "李四")
            waitFor("pay dialog of $hotel") { latestDialog() !== before && (latestDialog() as? OrderPayDialog)?.order != null }
            val order = (latestDialog() as OrderPayDialog).order!!
            assertEquals(hotel, order.hotel_code)
            assertEquals("李四", order.contact_name)
            assertEquals(activity.adapter.getTotalPrice(), order.pay_info.pending_pay)
            assertTrue(SharedBackend.get().orderStatus(order.order_code) in setOf("R", "W")) // created, unpaid
        }
    }

    @Test
    fun emptyGuestNameIsRefused() {
        val activity = form("021001", "SB", "")
        assertEquals(activity.getString(R.string.label_contact_name), toastText())
        assertFalse(latestDialog() is OrderPayDialog)
    }
}
