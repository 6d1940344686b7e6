/*
 * Checks two points screens against the shared test backend. The first test sets up its data
 * without the UI: it signs in the seed member by saving the fetched user with its token and asks
 * for an SMS code. It then books a one-night stay paying 10 points with that code. Only then does
 * it open the points detail screen and switch to its deducted tab. The second test signs in a
 * fresh user and checks that a mall item opens the web screen with the item's URL and need_token
 * set.
 */
package com.lorrelix.homeinn.account

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.widget.RadioButton
import backend.SharedBackend
import com.google.gson.JsonObject
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.UserScoreDetailActivity
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.waitFor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** J29: points spent on a booking show under the points detail's "deducted" tab; the mall's goods open their page. */
@RunWith(AppTestRunner::class)
class PointsTest {
    private val context = RuntimeEnvironment.application

    @Test
    fun spentPointsAreListed() {
        val token = SharedBackend.get().tokenFor("13800000000")
        val dm = DataManager(context)
        val user = ApiFactory.create(UserAPIService::class.java, dm).getUserInfo(token).execute().body()!!.data!!
        // The token is set on the fetched user before saving, so the saved record carries the
        // session the screens use.
        user.auth_token = token
        dm.saveUser(user)
        val orders = ApiFactory.create(OrderAPIService::class.java, dm)
        orders.getSendScoreCode(token, "android").execute()
        val body = JsonObject()
        // Stay dates are counted from today, 25 and 26 days ahead, so the booking is always one
        // night in the future. validate_code is the last code the backend sent to the phone, the
        // one requested just above.
        for ((k, v) in listOf("auth_token" to token, "hotel_code" to "010001", "room_type" to "DB",
                "start_date" to java.time.LocalDate.now().plusDays(25).toString(), "end_date" to java.time.LocalDate.now().plusDays(26).toString(),
                "contact_name" to "张三", "contact_phone" to "13800000000", "score" to "10",
                "validate_code" to SharedBackend.get().lastSmsCode("13800000000"))) body.addProperty(k, v)
        // The answer is not read here; if the order failed, it is the wait for its row below that
        // fails.
        orders.bodyCreateOrder(body).execute()

        val screen = Robolectric.buildActivity(UserScoreDetailActivity::class.java,
                Intent(context, UserScoreDetailActivity::class.java).putExtra("type", "a")).setup().get()
        // a tab's answer can be overwritten by the first page's when that comes later: let it come first
        waitFor("first page") { screen.findViewById<android.view.View>(R.id.progress_layout)?.visibility != android.view.View.VISIBLE }
        screen.findViewById<RadioButton>(R.id.rb_point_deduct).performClick()
        val rv = screen.findViewById<RecyclerView>(R.id.content_list)
        waitFor("deducted points") { row(rv, "积分兑换订单") != null }
    }

    @Test
    fun mallGoodsOpenTheirPageSignedIn() {
        freshUser(context)
        val shop = Robolectric.buildActivity(com.lorrelix.homeinn.activity.UserScoreActivity::class.java).setup().get()
        val rv = shop.findViewById<RecyclerView>(R.id.score_rv)
        waitFor("goods") { row(rv, "旅行颈枕") != null }
        clickRow(rv, "旅行颈枕")
        val web = org.robolectric.Shadows.shadowOf(shop).nextStartedActivity
        org.junit.Assert.assertEquals(SharedBackend.get().baseUrl() + "mall/goods/SP3", web.getStringExtra("url_data"))
        org.junit.Assert.assertTrue(web.getBooleanExtra("need_token", false))
    }
}
