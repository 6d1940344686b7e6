/*
 * Claims the gift coupon for a fresh user through the user API and reads it back from the
 * backend's coupon list over plain HTTP. It then checks that the coupon screen lists it with a
 * count of one. Finally it books a stay that spends the coupon and waits for it on the
 * used-coupons screen. The coupon's name ties the two screens together, and its ticket number is
 * what the booking spends.
 */
package com.lorrelix.homeinn.account

import android.support.v7.widget.RecyclerView
import com.google.gson.JsonObject
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.UserCouponUsedActivity
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** J26: a claimed gift coupon is listed in my coupons; spent on a booking, among the used ones. */
@RunWith(AppTestRunner::class)
class CouponTest {
    private val context = RuntimeEnvironment.application

    @Test
    fun claimedCouponSpentOnABookingIsListedAsUsed() {
        freshUser(context)
        val dm = DataManager(context)
        val api = ApiFactory.create(UserAPIService::class.java, dm)
        assertEquals(0, api.postSendTicket(dm.getToken()).execute().body()!!.result_code)
        // single() throws unless the answer holds exactly one coupon, which is why the user is
        // made fresh first: the claimed gift must be the only one.
        val coupon = com.google.gson.JsonParser().parse(java.net.URL(backend.SharedBackend.get().baseUrl() + "api/v4/coupons?auth_token="
                + dm.getToken()).readText()).asJsonObject["data"].asJsonArray.single().asJsonObject
        val name = coupon["name"].asString
        val mine = Robolectric.buildActivity(com.lorrelix.homeinn.activity.UserCouponActivity::class.java).setup().get()
        val list = mine.findViewById<RecyclerView>(R.id.coupon_list)
        waitFor("my coupons") { row(list, name) != null }
        waitFor("count") { mine.findViewById<android.widget.TextView>(R.id.coupon_num_text).text == "1" }
        val body = JsonObject()
        // The stay runs from 20 to 21 days ahead, one night. The order's answer is not checked,
        // since the used-coupons list below is the check.
        for ((k, v) in listOf("auth_token" to dm.getToken(), "hotel_code" to "010001", "room_type" to "DB",
                "start_date" to java.time.LocalDate.now().plusDays(20).toString(), "end_date" to java.time.LocalDate.now().plusDays(21).toString(),
                "contact_name" to "张三", "contact_phone" to "13800000000", "coupon_codes" to coupon["ticket_no"].asString)) body.addProperty(k, v)
        ApiFactory.create(OrderAPIService::class.java, dm).bodyCreateOrder(body).execute()

        val used = Robolectric.buildActivity(UserCouponUsedActivity::class.java).setup().get()
        val rv = used.findViewById<RecyclerView>(R.id.content_list)
        waitFor("used coupon") { row(rv, name) != null }
    }
}
