/*
 * Covers room choice for paid orders. The first test presses the choose button with nothing picked
 * and expects the tips toast. It then picks a room, checks that the backend's order detail lists
 * exactly that room, and opens OrderDetailActivity to see the stay still waiting. The second test
 * books two hotels that share room numbers and checks that the second room list starts with
 * nothing picked. That shows a choice made for one order does not leak into another order's list.
 */
package com.lorrelix.homeinn.order

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.OrderDetailActivity
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.model.SelRoom
import com.lorrelix.homeinn.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** J10: choose the room of a paid order, then confirm its guest; choosing nothing is refused. Before the arrival day the order waits. */
@RunWith(AppTestRunner::class)
class RoomSelectTest {
    private val context = RuntimeEnvironment.application

    @Test
    fun chooseRoomAndGuest() {
        // Arrival is 60 days out, which is why the detail below still shows the waiting label and
        // the paid state.
        val code = paidOrder(context, login(context), "020001", "DB", 60)
        val sel = roomList(context, code)
        sel.findViewById<Button>(R.id.self_sel_btn).performClick()
        assertEquals(sel.getString(R.string.label_sel_room_tips), toastText())
        // The refused attempt's dialog is dismissed so it is out of the way before the real
        // choice.
        latestDialog()!!.dismiss()

        val room = chooseRoom(sel)
        // The room is read straight from the backend, so the check covers what was stored, not
        // what the screen shows. single() also fails if more than one room was saved.
        val order = ApiFactory.create(OrderAPIService::class.java, DataManager(context)).getOrderDetail(code, DataManager(context).getToken()).execute().body()!!.data!!
        assertEquals(room, order.room_codes!!.single())

        // the paid order's detail, in words: the stay waits for its arrival day
        val detail = Robolectric.buildActivity(OrderDetailActivity::class.java, Intent(context, OrderDetailActivity::class.java).putExtra("order_code", code)).setup().get()
        val rv = detail.findViewById<RecyclerView>(R.id.detail_rv)
        waitFor("detail") { row(rv, "服务") != null }
        assertTrue(views(row(rv, "服务")!!, TextView::class.java).any { it.text.toString() == "等待选房" }) // its self-service button
        assertEquals("已支付", detail.findViewById<Button>(R.id.commit_order_btn).text.toString())
    }

    @Test
    fun aSecondOrdersRoomChoiceStartsWithNothingPicked() {
        val token = login(context)
        val room = chooseRoom(roomList(context, paidOrder(context, token, "020001", "DB", 61)))
        val second = roomList(context, paidOrder(context, token, "075501", "SW", 61)) // another hotel, same room numbers
        waitFor("its own rooms") { second.findViewById<View>(R.id.main_content).visibility == View.VISIBLE } // not the list kept from the first
        val list = second.findViewById<ListView>(R.id.room_list)
        // Row 0 is inflated straight from the adapter and its SelRoom tags are read back. The
        // first room offered has the same number as the one chosen for the first order, yet its
        // sel flag must be false.
        val offered = views(list.adapter.getView(0, null, list), View::class.java).mapNotNull { it.tag as? SelRoom }
        assertEquals(room to false, offered.first().let { it.number to it.sel })
        // The header slot still shows its empty label, so no room carries over into the summary
        // either.
        assertEquals("选房", second.findViewById<TextView>(R.id.sel_room_1).text.toString())
    }
}
