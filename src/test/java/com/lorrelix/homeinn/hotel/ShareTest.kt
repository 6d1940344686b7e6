/*
 * Opens a hotel's room screen by way of the hotel search, then opens the share dialog and taps its
 * SMS entry twice. After each tap it checks the toast that reports the share SDK's answer. That
 * answer comes from a static switch on UMShareAPI, so the After hook sets it back to failing,
 * leaving later tests with the default.
 */
package com.lorrelix.homeinn.hotel

import android.view.View
import android.widget.TextView
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.HotelRoomActivity
import com.lorrelix.homeinn.order.layout
import com.lorrelix.homeinn.waitFor
import com.umeng.socialize.UMShareAPI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** J43: the hotel screen's share button opens the share dialog, and the share SDK's answer is shown. */
@RunWith(AppTestRunner::class)
class ShareTest {
    @After fun reset() = UMShareAPI.setShareSucceeds(false)

    @Test
    fun hotelShareBySmsReportsCancelThenSuccess() {
        val search = HotelSearchTest().apply { backend() }
        val list = search.homeSearch("0210", "上海")
        search.shownHotels(list)
        tapRow(list.findViewById(R.id.hotel_item_list), "栖居酒店(上海人民广场店)")
        // The room screen is built from the intent the list recorded when the hotel's row was
        // tapped.
        val room = open(HotelRoomActivity::class.java, shadowOf(list).nextStartedActivity)
        waitFor("rooms") { layout(room.findViewById(R.id.room_rv)); shown(room).any { it.startsWith("¥") } } // below the hotel's photo

        room.findViewById<View>(R.id.share_btn).performClick()
        val share = ShadowDialog.getLatestDialog()
        fun smsShare(): String {
            share.findViewById<View>(R.id.share_sms).performClick()
            // Idling the main looper runs what the click queued, so the toast dialog is the latest
            // dialog when its text is read.
            ShadowLooper.idleMainLooper()
            return ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.toast_content).text.toString()
        }
        assertEquals("分享短信取消", smsShare())
        // The first tap ran with the switch off, which gave the cancel toast; the same tap with
        // the switch on must report success.
        UMShareAPI.setShareSucceeds(true)
        assertEquals("分享短信成功", smsShare())
    }
}
