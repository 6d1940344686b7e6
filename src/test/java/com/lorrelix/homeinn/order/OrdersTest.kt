/*
 * Tests the user's order list and detail screens against orders created through the API. A row is
 * found by its stay date, which each test sets through its own daysAhead. The first test takes one
 * order through the list, the detail, cancelling, the all-orders tab, booking again and deleting
 * it with a swipe. The second test pays orders at two hotels and checks that the detail's service
 * and phone options follow the hotel.
 */
package com.lorrelix.homeinn.order

import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.widget.RadioButton
import android.widget.TextView
import backend.SharedBackend
import com.an.xrecyclerview.swipemenu.SwipeMenuView
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.HotelRoomActivity
import com.lorrelix.homeinn.activity.OrderDetailActivity
import com.lorrelix.homeinn.activity.UserOrderActivity
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J09: the order list, an order's detail, cancelling it there, booking it again and deleting it from the list. */
@RunWith(AppTestRunner::class)
class OrdersTest {
    private val context = RuntimeEnvironment.application

    @Test
    fun listDetailCancelBookAgain() {
        // The stay starts 40 days ahead, and the next line finds the row by that day's date.
        val code = createOrder(context, login(context), "057101", "HJ", 40)
        val day = java.time.LocalDate.now().plusDays(40).toString()
        var list = Robolectric.buildActivity(UserOrderActivity::class.java).setup().get()
        var rv = list.findViewById<RecyclerView>(R.id.order_list)
        // The list loads over the network, so the row is waited for before it is tapped.
        waitFor("order row") { row(rv, day) != null }
        tap(row(rv, day)!!)
        val intent = shadowOf(list).nextStartedActivity
        assertEquals(code, intent.getStringExtra("order_code"))

        val detail = Robolectric.buildActivity(OrderDetailActivity::class.java, intent).setup().get()
        val drv = detail.findViewById<RecyclerView>(R.id.detail_rv)
        waitFor("detail") { row(drv, "取消订单") != null }
        clickText(drv, "取消订单")
        latestDialog()!!.findViewById<TextView>(R.id.btn_right).performClick()
        // Cancelling finishes the detail screen; the backend must then hold status C for the
        // order.
        waitFor("cancelled") { detail.isFinishing }
        assertEquals("C", SharedBackend.get().orderStatus(code))

        // A new list screen is built so that the list loads again after the cancel.
        list = Robolectric.buildActivity(UserOrderActivity::class.java).setup().get()
        rv = list.findViewById(R.id.order_list)
        val all = list.findViewById<RadioButton>(R.id.content_tab_right)
        // The tab becomes enabled only once the list has loaded. The all-orders tab is then
        // picked, because that is where the cancelled order's book-again action is looked for.
        waitFor("list") { all.isEnabled }
        all.performClick()
        waitFor("cancelled row") { row(rv, day)?.let { r -> views(r, TextView::class.java).any { it.text.toString() == "再次预订" } } == true }
        clickText(row(rv, day)!!, "再次预订")
        val again = shadowOf(list).nextStartedActivity
        assertEquals(HotelRoomActivity::class.java.name, again.component!!.className)
        assertTrue(again.getStringExtra("hotel_code")!!.isNotEmpty())

        val r = row(rv, day)!!
        // A touch at the row's top plus one pixel lands inside that row, just before its swipe
        // menu's first item is clicked.
        rv.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, r.top + 1f, 0)) // the finger on the row
        views(r, SwipeMenuView::class.java).single().getChildAt(0).performClick() // swipe menu: delete
        latestDialog()!!.findViewById<TextView>(R.id.btn_right).performClick()
        // The row is polled until it disappears after the confirm.
        waitFor("deleted") { row(rv, day) == null }
    }

    @Test
    fun detailOffersRoomControlAndChatOnlyWhereTheHotelHasThem() {
        val token = login(context)
        // Each hotel code is paired with whether its detail must offer room control and online
        // chat.
        for ((hotel, has) in listOf("021001" to true, "010001" to false)) {
            val code = paidOrder(context, token, hotel, "DB", 41)
            val detail = Robolectric.buildActivity(OrderDetailActivity::class.java, android.content.Intent(context, OrderDetailActivity::class.java).putExtra("order_code", code)).setup().get()
            val rv = detail.findViewById<RecyclerView>(R.id.detail_rv)
            waitFor("detail") { row(rv, "服务") != null }
            // The hotel code is the assertion message, so a failure names the hotel.
            assertEquals(hotel, has, views(row(rv, "服务")!!, TextView::class.java).any { it.text.toString() == "客房控制" })
            clickText(row(rv, "地图")!!, "电话")
            val call = latestDialog() as com.lorrelix.homeinn.dialog.TellDialog
            assertEquals(hotel, has, call.findViewById<android.view.View>(R.id.online_tell_layout).isShown)
            // The hotel without these options has nothing further to open.
            if (!has) continue
            call.findViewById<android.view.View>(R.id.online_tell_layout).performClick()
            assertEquals("在线客服", shadowOf(detail).nextStartedActivity.getStringExtra("web_title"))
            clickText(row(rv, "服务")!!, "客房控制")
            val control = shadowOf(detail).nextStartedActivity
            assertEquals(com.lorrelix.homeinn.activity.WebViewActivity::class.java.name, control.component!!.className)
            // The room-control address is the API base URL with the order code as a query
            // parameter.
            assertEquals(com.lorrelix.homeinn.api.ApiFactory.baseUrl() + "services/room_control?order_code=$code", control.getStringExtra("url_data"))
        }
    }
}
