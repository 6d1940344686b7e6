/*
 * Drives the travel screens end to end against the backend. The first test walks the ticket step
 * of a stay booking: product list, a product's tickets, a date, a quantity and a traveller. At the
 * end the product screen returns its ticket choice as JSON. The test sends that JSON inside a
 * hotel order through the order API, then finds the order on the scenic order list and opens its
 * detail. The second test opens the trip order screen, switches from plane to train orders and
 * opens a train order's detail. Each screen after the first is built from the intent the previous
 * one started, so the steps must run in this order.
 */
package com.lorrelix.homeinn.travel

import android.widget.TextView
import com.google.gson.JsonParser
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.LandmarkTicketActivity
import com.lorrelix.homeinn.activity.ScenicOrderActivity
import com.lorrelix.homeinn.activity.ScenicOrderDetailActivity
import com.lorrelix.homeinn.activity.ScenicProductInfoActivity
import com.lorrelix.homeinn.activity.TravelerAddActivity
import com.lorrelix.homeinn.activity.TuniuOrderDetailActivity
import com.lorrelix.homeinn.activity.UserTripOrderActivity
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.data.DataManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

/** J34: a stay's ticket step lists products and their tickets; tickets booked with a stay are listed with their detail; partner orders. */
@RunWith(AppTestRunner::class)
class TravelOrdersTest {
    @Test
    fun ticketsBookedWithAStayAreListedWithTheirDetail() {
        // The token returned here goes into the order body sent below, so the order belongs to the
        // logged-in user whose order list is opened later.
        val token = login()
        // the booking form's ticket step: scenic products, then a product's tickets
        val products = Robolectric.buildActivity(LandmarkTicketActivity::class.java).setup().get()
        until(products, "products") { shown(products).contains("外滩") }
        assertTrue(clickText(products.window.decorView, "外滩"))
        // The product screen is built from the intent the list started when the product was
        // clicked, so it opens on whichever product that click chose.
        val info = Robolectric.buildActivity(ScenicProductInfoActivity::class.java, shadowOf(products).nextStartedActivity).setup().get()
        until(info, "tickets") { shown(info).contains("观光游船成人票") }
        assertTrue(clickText(info.window.decorView, "选择日期")) // the first ticket's dates
        until(info, "calendar") { shown(info).contains("120") }
        assertTrue(clickText(info.window.decorView, "120"))
        // Two presses of btn_add; the 240 checked on the order detail at the end is twice the 120
        // clicked in the calendar.
        info.findViewById<android.view.View>(R.id.btn_add).performClick()
        info.findViewById<android.view.View>(R.id.btn_add).performClick()
        info.findViewById<android.view.View>(R.id.btn_scenic_product).performClick() // 添加
        info.findViewById<android.view.View>(R.id.btn_scenic_product).performClick() // 确认
        // The traveller request is kept so that the result below is delivered against the same
        // intent the product screen started.
        val ask = shadowOf(info).nextStartedActivity
        val travellerScreen = Robolectric.buildActivity(TravelerAddActivity::class.java, ask).setup()
        val traveller = travellerScreen.get()
        for ((id, v) in listOf(R.id.input_name to "张三", R.id.input_phone to "13800000000", R.id.input_credential to "11010119900307002X"))
            traveller.findViewById<android.widget.EditText>(id).setText(v)
        travellerScreen.pause().resume() // back from the dialer: what was typed stays
        assertEquals("张三", traveller.findViewById<android.widget.EditText>(R.id.input_name).text.toString())
        traveller.findViewById<android.view.View>(R.id.btn_submit).performClick()
        // Handing the traveller screen's result back lets the product screen finish its confirm
        // step and set its own result, whose "json" extra is the ticket order.
        shadowOf(info).receiveResult(ask, android.app.Activity.RESULT_OK, shadowOf(traveller).resultIntent)
        val lmm = JsonParser().parse(shadowOf(info).resultIntent.getStringExtra("json")).asJsonObject
        assertEquals("观光游船成人票", lmm.getAsJsonArray("goods")[0].asJsonObject["goods_name"].asString)

        // The clock gives a suffix from 0 to 9999 (a nanoTime ending in 6789 gives 外滩游船票6789), so
        // this run's order can be found by name among orders left by earlier runs.
        val name = "外滩游船票" + System.nanoTime() % 10000
        // The list row is found by this name, so it overrides whatever product name the screen put
        // in.
        lmm.addProperty("product_name", name)
        // The stay starts forty days ahead and lasts one night: start_date is that day and
        // end_date the next.
        val day = LocalDate.now().plusDays(40)
        // the body OrderSubmitActivity sends with that ticket order
        val body = JsonParser().parse("""{"auth_token":"$token","hotel_code":"021001","room_type":"SB","start_date":"$day",
            "end_date":"${day.plusDays(1)}","contact_name":"张三","contact_phone":"13800000000","lmm_order":[$lmm]}""").asJsonObject
        // The response is not checked here; a failed order shows up only in the order-list wait
        // below.
        ApiFactory.create(OrderAPIService::class.java, DataManager(RuntimeEnvironment.getApplication())).bodyCreateOrder(body).execute()

        val list = Robolectric.buildActivity(ScenicOrderActivity::class.java).setup().get()
        until(list, "ticket order") { shown(list).contains(name) }
        assertTrue(clickText(list.window.decorView, name))
        val detail = Robolectric.buildActivity(ScenicOrderDetailActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        until(detail, "ticket detail") { detail.findViewById<TextView>(R.id.order_price_text).text == "240" }
        assertEquals("待支付", detail.findViewById<TextView>(R.id.order_status_text).text.toString())
    }

    @Test
    fun partnerPlaneAndTrainOrdersOpenTheirDetail() {
        login()
        val a = Robolectric.buildActivity(UserTripOrderActivity::class.java).setup().get()
        until(a, "plane orders") { shown(a).contains("MU5101") }
        a.findViewById<android.view.View>(R.id.content_tab_train).performClick()
        // Waiting also for the plane flight to disappear ensures the list has been replaced, so
        // the click below hits a train row rather than a plane row still on screen.
        until(a, "train orders") { shown(a).contains("G7311") && !shown(a).contains("MU5101") }
        assertTrue(clickText(a.window.decorView, "G7311"))
        val next = shadowOf(a).nextStartedActivity
        // This intent, with its "type" extra, is the one the detail screen below is built from.
        assertEquals("train", next.getStringExtra("type"))
        val d = Robolectric.buildActivity(TuniuOrderDetailActivity::class.java, next).setup().get()
        until(d, "order detail") { d.findViewById<TextView>(R.id.order_price_text).text == "73" }
        assertEquals("已出票", d.findViewById<TextView>(R.id.order_status_text).text.toString())
    }
}
