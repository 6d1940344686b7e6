package com.lorrelix.homeinn.order

import android.content.Intent
import android.widget.Button
import android.widget.ListView
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.RoomContactActivity
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.activity.RoomListSelActivity
import com.lorrelix.homeinn.model.SelRoom
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J10: choose the room of a paid order, then confirm its guest; choosing nothing is refused. */
@RunWith(AppTestRunner::class)
class RoomSelectTest {
    private val context = RuntimeEnvironment.application

    @Test
    fun chooseRoomAndGuest() {
        val code = paidOrder(context, login(context), "020001", "DB", 60)
        val sel = Robolectric.buildActivity(RoomListSelActivity::class.java, Intent(context, RoomListSelActivity::class.java)
                .putExtra("order_code", code).putExtra("sel_amount", 1)).setup().get()
        val list = sel.findViewById<ListView>(R.id.room_list)
        waitFor("rooms") { list.adapter.count > 0 }
        sel.findViewById<Button>(R.id.self_sel_btn).performClick()
        assertEquals(sel.getString(R.string.label_sel_room_tips), toastText())
        latestDialog()!!.dismiss()

        val group = list.adapter.getView(0, null, list)
        group.findViewById<android.view.View>(R.id.room_head_layout).performClick()
        val room = views(group, android.view.View::class.java).first { it.tag is SelRoom }
        room.performClick()
        sel.findViewById<Button>(R.id.self_sel_btn).performClick()
        val next = shadowOf(sel).nextStartedActivity
        assertEquals(RoomContactActivity::class.java.name, next.component!!.className)

        val guests = Robolectric.buildActivity(RoomContactActivity::class.java, next).setup().get()
        guests.findViewById<Button>(R.id.contact_done_btn).performClick()
        waitFor("room chosen") { toastText() == "选房成功" }
        val order = ApiFactory.create(OrderAPIService::class.java, DataManager(context)).getOrderDetail(code, DataManager(context).getToken()).execute().body()!!.data!!
        assertEquals((room.tag as SelRoom).number, order.room_codes!!.single())
    }
}
