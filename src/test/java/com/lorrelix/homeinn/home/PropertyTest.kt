/*
 * Checks the Property tab end to end for a fresh user who has been given one coupon and two
 * bookings. The test checks the tab's summary and entry texts, the screen each entry starts, the
 * coupon count and the hotels the coupon applies to. It then checks the unread badge on the Mine
 * tab. All seeding goes through the API before MainActivity is built, so the tab's first load
 * already sees it. The class-wide qualifier gives a 360 by 2000 dp screen, which leaves room for
 * the rows below the summary to be laid out and found.
 */
package com.lorrelix.homeinn.home

import android.Manifest
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.account.clickRow
import com.lorrelix.homeinn.account.freshUser
import com.lorrelix.homeinn.account.row
import com.lorrelix.homeinn.activity.CouponHotelListActivity
import com.lorrelix.homeinn.activity.GiftCardActivity
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.UserCouponActivity
import com.lorrelix.homeinn.activity.UserScoreActivity
import com.lorrelix.homeinn.activity.UserWalletActivity
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.order.createOrder
import com.lorrelix.homeinn.travel.texts
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J25: the Property tab shows the member's benefits and account summary; its entries open the coupons (J26), gift cards (J27), wallet (J28) and points (J29); the Mine tab counts unread messages. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class PropertyTest {
    @Test
    fun propertyTabShowsBenefitsAndAccount() {
        val app = RuntimeEnvironment.getApplication()
        freshUser(app)
        val dm = DataManager(app)
        ApiFactory.create(UserAPIService::class.java, dm).postSendTicket(dm.getToken()).execute() // one coupon
        // The stays start 40 and 42 days ahead, so they are two separate orders; the badge check
        // at the end expects exactly that count.
        for (days in listOf(40L, 42L)) createOrder(app, dm.getToken(), daysAhead = days) // two bookings, two unread messages
        // Location permission is granted before MainActivity is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.main_tab_property).performClick()
        // the account summary, then the recommended coupon and events, the gift-card activity and the "more" entries from right_rec
        val user = dm.currentUser()!! // as the server holds it now
        val entries = listOf("礼品卡" to GiftCardActivity::class.java, "我的优惠券" to UserCouponActivity::class.java,
                "我的钱包" to UserWalletActivity::class.java, "积分商城" to UserScoreActivity::class.java, "新人住房券" to CouponHotelListActivity::class.java)
        // The expected name and points come from the user record, so they match whatever the
        // server holds; "优惠券 1" reflects the single ticket sent above.
        waitFor("property rows") { texts(main.window.decorView).containsAll(listOf(user.name, "积分 ${user.points}", "优惠券 1", "周末住两晚", "景点门票") + entries.map { it.first }) }
        val rv = main.findViewById<RecyclerView>(R.id.property_rv)
        // Entries are clicked in list order and each started intent is kept, so opened[1] is the
        // coupons intent and opened[4] the coupon hotel list; reordering entries shifts those
        // indexes.
        val opened = entries.map { (entry, screen) ->
            clickRow(rv, entry)
            shadowOf(main).nextStartedActivity.also { assertEquals(entry, screen.name, it.component!!.className) }
        }
        // The coupons screen is built from the intent the entry actually started, not from a fresh
        // one.
        val coupons = Robolectric.buildActivity(UserCouponActivity::class.java, opened[1]).setup().get()
        waitFor("coupon count") { coupons.findViewById<TextView>(R.id.coupon_num_text).text.toString() == "1" }
        // where the coupon can be used: hotels of its brands only
        val hotels = Robolectric.buildActivity(CouponHotelListActivity::class.java, opened[4]).setup().get().findViewById<RecyclerView>(R.id.hotel_item_list)
        waitFor("coupon hotels") { row(hotels, "栖居酒店(上海人民广场店)") != null }
        // Checking absence right after the wait means something only because the wait has already
        // seen the list filled with a matching hotel.
        assertNull(row(hotels, "云舍精选(上海陆家嘴店)"))

        main.findViewById<View>(R.id.main_tab_user).performClick()
        // The badge must be both visible and read 2, one for each booking made above.
        waitFor("unread badge") { main.findViewById<TextView>(R.id.user_messages_count).let { it.isShown && it.text.toString() == "2" } }
    }
}
