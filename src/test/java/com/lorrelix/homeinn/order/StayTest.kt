package com.lorrelix.homeinn.order

import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import backend.SharedBackend
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.CommentActivity
import com.lorrelix.homeinn.activity.MapActivity
import com.lorrelix.homeinn.activity.OrderCheckoutActivity
import com.lorrelix.homeinn.activity.SelfServiceActivity
import com.lorrelix.homeinn.activity.UserCommentActivity
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.InitAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.data.PreferenceManager
import com.lorrelix.homeinn.dialog.OptionsDialog
import com.lorrelix.homeinn.travel.clickText as tapText
import com.lorrelix.homeinn.travel.texts
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** J11 check-out of a paid stay, then J13 its review; an unpaid order offers no check-out, a short review is refused. */
@RunWith(AppTestRunner::class)
class StayTest {
    private val context = RuntimeEnvironment.application

    /**
     * Passes hotel code 075501 whatever the order, so the callers book at that hotel.
     */
    private fun checkout(code: String): OrderCheckoutActivity = Robolectric.buildActivity(OrderCheckoutActivity::class.java,
            Intent(context, OrderCheckoutActivity::class.java).putExtra("order_code", code).putExtra("hotel_code", "075501")).setup().get()

    @Test
    fun checkOutThenReview() {
        val token = login(context)
        val unpaid = checkout(createOrder(context, token, "075501", "SW", 50))
        // The test waits for the bill text first, so the hidden button is checked after loading
        // rather than on an empty layout.
        waitFor("unpaid bill") { unpaid.findViewById<TextView>(R.id.tv_check_content).text.isNotEmpty() }
        assertFalse(unpaid.findViewById<TextView>(R.id.check_btn).isShown)
        // Offset 51 rather than 50 keeps the two orders apart; the review step later finds this
        // stay by the date 51 days ahead.
        val code = paidOrder(context, token, "075501", "SW", 51)
        val bill = checkout(code)
        val btn = bill.findViewById<TextView>(R.id.check_btn)
        waitFor("bill") { bill.findViewById<TextView>(R.id.tv_check_content).text.isNotEmpty() }
        assertTrue(btn.isShown && btn.isEnabled)
        btn.performClick()
        waitFor("checked out") { toastText() == "自助退房成功" }
        // The status is read from the backend replacement, so this proves the server recorded the
        // check-out, not just that the toast appeared.
        assertEquals("O", SharedBackend.get().orderStatus(code))

        val reviews = Robolectric.buildActivity(UserCommentActivity::class.java).setup().get()
        val list = reviews.findViewById<RecyclerView>(R.id.comment_list)
        // The review list is searched by the arrival date in ISO form, today plus 51 days, which
        // matches the paid order's offset.
        val day = java.time.LocalDate.now().plusDays(51).toString()
        waitFor("stay to review") { row(list, day) != null }
        clickText(row(list, day)!!, "去点评")
        val comment = Robolectric.buildActivity(CommentActivity::class.java, shadowOf(reviews).nextStartedActivity).setup().get()
        // The business tab must show as selected before any text is sent.
        comment.findViewById<View>(R.id.aim_tab_business).performClick()
        assertTrue(comment.findViewById<View>(R.id.aim_business_mark).isSelected)
        val input = comment.findViewById<EditText>(R.id.comment_input)
        input.setText("太短")
        shadowOf(comment).clickMenuItem(R.id.send)
        // The screen stays open after the refusal, so the same input field is reused for the
        // second attempt.
        assertEquals(comment.getString(R.string.comment_num_warning), toastText())
        input.setText("房间干净，服务周到，早餐丰富，下次还来。")
        shadowOf(comment).clickMenuItem(R.id.send)
        waitFor("review sent") { toastText() == comment.getString(R.string.label_send_success) }
        // Advances the main looper four seconds of virtual time so the screen's closing after
        // success can run. Without this, isFinishing is checked before any delayed step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(comment.isFinishing)
    }

    @Test
    fun selfServiceByTheRouterOpensTheStaysServices() {
        // Offset 52 at a different hotel keeps this order apart from the check-out test's orders.
        val code = paidOrder(context, login(context), "021001", "DB", 52)
        // the home data the splash screen stores, where the taxi options come from
        PreferenceManager(context).saveHomeData(ApiFactory.create(InitAPIService::class.java, DataManager(context))
                .getHomeData(mapOf<String, String>()).execute().body()!!.data!!.toString())
        // The link uses the app's own scheme and carries the order code. The activity
        // WebViewActivity starts is then built below from nextStartedActivity.
        val web = Robolectric.buildActivity(WebViewActivity::class.java, Intent().putExtra("url_data", "homeinns://SelfServiceActivity?order_code=$code")).setup().get()
        val self = Robolectric.buildActivity(SelfServiceActivity::class.java, shadowOf(web).nextStartedActivity).setup().get()
        val grid = self.findViewById<LinearLayout>(R.id.service_container)
        // Matches against the grid's visible texts; containsAll ignores the order of the services
        // and any extra ones.
        waitFor("services") { texts(grid).containsAll(listOf("早餐预订", "延迟退房", "酒店地图", "打车")) }
        // Shanghai's weather: today's reading (℃ once), then the seed's three days
        assertEquals(listOf("上海", "12~19℃", "多云", "今天", "多云", "12~19℃", "小雨", "11~16℃", "晴", "10~18℃"),
                listOf(R.id.weather_city, R.id.weather_temp, R.id.weather_status, R.id.day_first, R.id.status_first, R.id.rang_first,
                        R.id.status_mid, R.id.rang_mid, R.id.status_last, R.id.rang_last).map { self.findViewById<TextView>(it).text.toString() })
        // The weather block must actually be shown, not just filled.
        assertTrue(self.findViewById<View>(R.id.weather_layout).isShown)
        tapText(grid, "早餐预订")
        val page = shadowOf(self).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        // The breakfast page URL is built from ApiFactory's base URL, so the expectation follows
        // whatever base the runner sets up.
        assertEquals(ApiFactory.baseUrl() + "services/breakfast", page.getStringExtra("url_data"))
        tapText(grid, "酒店地图")
        assertEquals(MapActivity::class.java.name, shadowOf(self).nextStartedActivity.component!!.className)
        // Unlike the other two services, the taxi one answers with a dialog, and its option text
        // is awaited because it may fill after the dialog shows.
        tapText(grid, "打车")
        val taxi = latestDialog() as OptionsDialog
        waitFor("taxi options") { taxi.isShowing && texts(taxi.window!!.decorView).contains("一键叫车") }
    }
}
