/*
 * Helpers shared by the order and pay tests. They sign the seed user in, build the booking form's
 * extras, and create or pay orders by calling the app's own API services with blocking execute
 * calls against SharedBackend. They also find and tap views in Robolectric's view trees. login
 * comes first, because the later calls take the token it returns and DataManager holds the user it
 * saved. The view helpers need layout to have given a RecyclerView its rows; row calls layout
 * itself.
 */
package com.lorrelix.homeinn.order

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import backend.SharedBackend
import com.google.gson.JsonObject
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.OrderSubmitActivity
import com.lorrelix.homeinn.activity.RoomContactActivity
import com.lorrelix.homeinn.activity.RoomListSelActivity
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.model.SelRoom
import com.lorrelix.homeinn.util.DateManager
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.waitFor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Signs the seed user in the way the login screen stores it: the user record with its token. */
fun login(context: Context): String {
    // The backend issues the token for the seed user's phone number. The token is set on the
    // fetched user record before saving, so DataManager returns it later.
    val token = SharedBackend.get().tokenFor("13800000000")
    val dm = DataManager(context)
    val user = ApiFactory.create(UserAPIService::class.java, dm).getUserInfo(token).execute().body()!!.data!!
    user.auth_token = token
    dm.saveUser(user)
    return token
}

/**
 * Check-in and check-out are taken from entries 1 and 2 of DateManager's list, so the two room
 * requests in submitIntent ask about the same stay.
 */
private fun stay(token: String, hotel: String) = hashMapOf("auth_token" to token, "hotel_code" to hotel,
        "start_date" to Utils.getDateString(DateManager.getDates()[1], "yyyy-MM-dd"),
        "end_date" to Utils.getDateString(DateManager.getDates()[2], "yyyy-MM-dd"))

/** The extras HotelRoomActivity hands to OrderSubmitActivity after its room-info request. */
fun submitIntent(context: Context, token: String, hotel: String, roomType: String): Intent {
    val api = ApiFactory.create(HotelAPIService::class.java, DataManager(context))
    val info = com.lorrelix.homeinn.model.HotelInfo().apply { code = hotel } // as HotelRoomActivity holds it
    // first throws if the hotel lists no room of that type, which stops the test at setup.
    val room = api.getHotelRoom(stay(token, hotel)).execute().body()!!.data!!.rooms.first { it.room_type == roomType }
    // Room info needs the same stay plus the room type; adding a Pair to the map returns a new
    // map.
    val prices = api.getRoomInfo(stay(token, hotel) + ("room_type" to roomType)).execute().body()!!.data!!
    return Intent(context, OrderSubmitActivity::class.java).putExtra("hotel_item", info)
            .putExtra("room_item", room).putExtra("info_item", prices)
}

/** An unpaid order of the signed-in user for a night [daysAhead] days from now, made through the app's order API. */
fun createOrder(context: Context, token: String, hotel: String = "010001", roomType: String = "DB", daysAhead: Long = 30): String {
    // The start and end dates are one day apart, so daysAhead 30 books today+30 to today+31. Tests
    // pass different daysAhead values so that each can find its own order by date.
    val body = JsonObject()
    body.addProperty("auth_token", token)
    body.addProperty("hotel_code", hotel)
    body.addProperty("start_date", java.time.LocalDate.now().plusDays(daysAhead).toString())
    body.addProperty("end_date", java.time.LocalDate.now().plusDays(daysAhead + 1).toString())
    body.addProperty("room_type", roomType)
    body.addProperty("contact_name", "张三")
    body.addProperty("contact_phone", "13800000000")
    body.addProperty("must_pay", "1")
    // The !! calls make a failed create throw here instead of yielding a null code.
    return ApiFactory.create(OrderAPIService::class.java, DataManager(context)).bodyCreateOrder(body).execute().body()!!.data!!.order_code
}

fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

/** The text of the app's toast dialog when it is the latest dialog and showing. */
fun toastText(): String? = latestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.toast_content)?.text?.toString()

/** Every view under [root] (RecyclerView rows included) of the given type. */
fun <T : View> views(root: View, type: Class<T>): List<T> {
    // The walk is depth-first with the parent before its children, so the first match is the
    // outermost one; tap relies on this order.
    val out = ArrayList<T>()
    fun walk(v: View) {
        if (type.isInstance(v)) out.add(type.cast(v))
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(root)
    return out
}

/** Clicks the first view whose text is [text]. */
fun clickText(root: View, text: String) = views(root, TextView::class.java).first { it.text.toString() == text }.performClick()

/** Clicks the outermost view under [v] that listens for clicks (a row inside XRecyclerView's swipe wrapper). */
fun tap(v: View) = views(v, View::class.java).first { it.hasOnClickListeners() }.performClick()

/**
 * measure(0, 0) passes unspecified specs. The fixed 1080 by 5000 pixel layout then binds the rows
 * that fit, which is enough for these lists.
 */
fun layout(rv: RecyclerView) { rv.measure(0, 0); rv.layout(0, 0, 1080, 5000) }

/** The row (direct child of [rv]) showing a text that contains [text], after laying the list out. */
fun row(rv: RecyclerView, text: String): View? {
    layout(rv)
    // Only direct children are returned, so a match deep inside a row yields the row itself. Only
    // rows bound by the layout above are searched.
    return (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { v -> views(v, TextView::class.java).any { it.text.contains(text) } }
}

/** An order paid in full: the app's Alipay sign request opens the payment, Alipay's server notice completes it. */
fun paidOrder(context: Context, token: String, hotel: String, roomType: String, daysAhead: Long): String {
    val code = createOrder(context, token, hotel, roomType, daysAhead)
    // The sign request is made only for its effect on the backend. check then throws if the
    // backend refuses the payment notice for this code.
    ApiFactory.create(OrderAPIService::class.java, DataManager(context)).postAli(hashMapOf("auth_token" to token, "order_code" to code)).execute()
    check(SharedBackend.get().notifyPaid(code))
    return code
}

/** Self-service check-in's room list (J10) for a one-room order, once its rooms are listed. */
fun roomList(context: Context, code: String): RoomListSelActivity {
    val sel = Robolectric.buildActivity(RoomListSelActivity::class.java, Intent(context, RoomListSelActivity::class.java)
            .putExtra("order_code", code).putExtra("sel_amount", 1)).setup().get()
    // The list is filled by a request, so the caller gets the screen only after a first entry
    // appears.
    waitFor("rooms") { sel.findViewById<ListView>(R.id.room_list).adapter.count > 0 }
    return sel
}

/** Chooses the first listed room in [sel] and confirms its guest; the chosen room's number. */
fun chooseRoom(sel: RoomListSelActivity): String {
    val list = sel.findViewById<ListView>(R.id.room_list)
    // The adapter's getView builds the first group directly. Clicking its header and then the view
    // tagged with a SelRoom selects that room.
    val group = list.adapter.getView(0, null, list)
    group.findViewById<View>(R.id.room_head_layout).performClick()
    val room = views(group, View::class.java).first { it.tag is SelRoom }
    room.performClick()
    sel.findViewById<Button>(R.id.self_sel_btn).performClick()
    // Confirming starts RoomContactActivity, which is built from the recorded intent; its done
    // button sends the choice.
    val guests = Robolectric.buildActivity(RoomContactActivity::class.java, shadowOf(sel).nextStartedActivity).setup().get()
    guests.findViewById<Button>(R.id.contact_done_btn).performClick()
    waitFor("room chosen") { toastText() == "选房成功" }
    // The number comes from the clicked view's tag, the same SelRoom object the adapter bound.
    return (room.tag as SelRoom).number
}
