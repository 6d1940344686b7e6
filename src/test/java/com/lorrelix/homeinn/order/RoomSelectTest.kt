package com.lorrelix.homeinn.order

import android.widget.Button
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.data.DataManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** J10: choose the room of a paid order, then confirm its guest; choosing nothing is refused. */
@RunWith(AppTestRunner::class)
class RoomSelectTest {
    private val context = RuntimeEnvironment.application

    @Test
    fun chooseRoomAndGuest() {
        val code = paidOrder(context, login(context), "020001", "DB", 60)
        val sel = roomList(context, code)
        sel.findViewById<Button>(R.id.self_sel_btn).performClick()
        assertEquals(sel.getString(R.string.label_sel_room_tips), toastText())
        latestDialog()!!.dismiss()

        val room = chooseRoom(sel)
        val order = ApiFactory.create(OrderAPIService::class.java, DataManager(context)).getOrderDetail(code, DataManager(context).getToken()).execute().body()!!.data!!
        assertEquals(room, order.room_codes!!.single())
    }
}
