/*
 * Builds one name-and-phone input pair per room from the intent's JSON, then checks every pair and
 * posts the enlarged request. roomData is parsed once in onCreate and changed in submit;
 * guestInputs keeps room_infos order, so index i ties a pair to its room code in both places. The
 * answer goes to selectCallback, which opens the order detail on success.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import kotlinx.android.synthetic.main.activity_room_contact.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The guest of each chosen room, the last step of self-service room choice. "room_data" is the
 * request built by the room list ({"order_code", "type", "checkin", "room_infos":[{"code"...}]}),
 * "contact_data" the guests known so far ([{"room_code", "room_info":[{"name", "mobile"}]}]). Each
 * room gets a name and phone, prefilled from the guest of that room or else the first one known;
 * confirming sends room_data with these guests under "contact_info" to postSelectRoom and opens
 * the order on success.
 */
class RoomContactActivity : BaseActivity() {
    private lateinit var hotelApi: HotelAPIService
    private lateinit var dataManager: DataManager
    private lateinit var toast: HomeInnToastDialog
    private lateinit var progressDialog: HomeInnProgressDialog
    /**
     * Parsed from the room_data extra; submit adds contact_info and auth_token to it before
     * sending.
     */
    private lateinit var roomData: JsonObject
    /**
     * One (name, phone) pair per room, in room_infos order.
     */
    private val guestInputs = ArrayList<Pair<EditText, EditText>>()
    /**
     * Taken from the order_code extra, else from room_data; used only to open the order detail.
     */
    private var orderCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room_contact)
        changeTitle("入住人")
        dataManager = DataManager(this)
        hotelApi = ApiFactory.create(HotelAPIService::class.java, dataManager)
        toast = HomeInnToastDialog(this)
        progressDialog = HomeInnProgressDialog(this)
        // A missing extra parses as an empty object, so room_infos is then absent and an empty
        // array is used below.
        roomData = JsonParser().parse(intent.getStringExtra("room_data") ?: "{}").asJsonObject
        orderCode = intent.getStringExtra("order_code") ?: roomData.get("order_code")?.asString ?: ""
        // An absent extra, or one that is not a JSON array, becomes an empty list, so no input is
        // prefilled.
        val contacts = intent.getStringExtra("contact_data")?.let { JsonParser().parse(it) }
                ?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

        val rooms = roomData.getAsJsonArray("room_infos") ?: JsonArray()
        // There is always at least one row, even with no room_infos, and that row has an empty
        // code; e.g. 0 rooms still give 1 row, and 3 rooms give 3.
        for (i in 0 until maxOf(rooms.size(), 1)) {
            val code = if (i < rooms.size()) rooms[i].asJsonObject.get("code")?.asString ?: "" else ""
            // Prefers the guest listed for this room code, else the first entry of any room; e.g.
            // with rooms A1 and A2 and guests only under A2, row A1 is prefilled with A2's first
            // guest.
            val guest = (contacts.firstOrNull { it.asJsonObject.get("room_code")?.asString == code } ?: contacts.firstOrNull())
                    ?.asJsonObject?.getAsJsonArray("room_info")?.firstOrNull()?.asJsonObject
            // The label falls back to a 1-based number when the room has no code.
            room_container.addView(TextView(this).apply { text = if (code.isEmpty()) "房间${i + 1}" else "房间 $code" })
            val name = EditText(this).apply { hint = "入住人姓名"; setText(guest?.get("name")?.asString ?: "") }
            val phone = EditText(this).apply { hint = "手机号"; setText(guest?.get("mobile")?.asString ?: "") }
            room_container.addView(name)
            room_container.addView(phone)
            guestInputs.add(Pair(name, phone))
        }

        // rooms is captured here, so submit pairs each input with the same room code used for its
        // label.
        contact_done_btn.setOnClickListener { submit(rooms) }
    }

    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
        progressDialog.dismiss()
    }

    /**
     * Every pair is checked before anything is built into the request; the first bad pair stops
     * the whole submit with a warning, and nothing is sent.
     */
    private fun submit(rooms: JsonArray) {
        val contactInfo = JsonArray()
        for ((i, inputs) in guestInputs.withIndex()) {
            val name = inputs.first.text.toString().trim()
            val mobile = inputs.second.text.toString().trim()
            // The phone must be exactly 11 characters after trimming; its characters are not
            // checked to be digits.
            if (name.isEmpty() || mobile.length != 11) {
                toast.show(R.string.warning_right_input)
                return
            }
            val guest = JsonObject()
            guest.addProperty("name", name)
            guest.addProperty("mobile", mobile)
            val room = JsonObject()
            // Same index mapping as in onCreate, so the extra row made for an empty room list gets
            // an empty room_code.
            room.addProperty("room_code", if (i < rooms.size()) rooms[i].asJsonObject.get("code")?.asString ?: "" else "")
            room.add("room_info", JsonArray().apply { add(guest) })
            contactInfo.add(room)
        }
        // Changes roomData in place; a second submit replaces contact_info and auth_token instead
        // of adding them twice.
        roomData.add("contact_info", contactInfo)
        roomData.addProperty("auth_token", dataManager.getAuthToken())
        progressDialog.show()
        hotelApi.postSelectRoom(roomData).enqueue(selectCallback)
    }

    private val selectCallback = object : Callback<ApiResponse<JsonObject>> {
        override fun onResponse(call: Call<ApiResponse<JsonObject>>, response: Response<ApiResponse<JsonObject>>) {
            progressDialog.dismiss()
            val body = response.body()
            if (!response.isSuccessful || body?.result_code != 0) {
                toast.show(body?.result ?: getString(R.string.label_api_no_response))
                return
            }
            // The success message is shown first; the order detail opens and this screen closes
            // from the block passed to toast.show.
            toast.show(body?.result) {
                startActivity(Intent(this@RoomContactActivity, OrderDetailActivity::class.java).putExtra("order_code", orderCode))
                finish()
            }
        }

        override fun onFailure(call: Call<ApiResponse<JsonObject>>, t: Throwable) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }
    }
}
