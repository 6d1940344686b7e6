/*
 * Shows a trip's detail in one of two modes, chosen by hotel. When hotel is set, there are fixed
 * hotel rows plus one row per service; when it is null, the prepared text lines are shown. setData
 * picks the mode from the constructor's kind. setPlaneData and setTrainData always switch to
 * lines, filling them from the typed trip plus the order fields of the JSON. tripDate is the
 * fallback date.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lorrelix.homeinn.model.BusService
import com.lorrelix.homeinn.model.OrderInfo
import com.lorrelix.homeinn.model.PlaneTravel
import com.lorrelix.homeinn.model.TrainTravel

/**
 * A trip's detail. A hotel stay ("hotel"): the hotel (map), the stay, and its services (choose
 * room, check out, room control, reward, bill) plus the hotel's service links. A flight or train:
 * its number, stations and times. Other kinds show the schedule's title and date.
 */
class TravelAdapter3(private val context: Context, private val kind: String, private val tripDate: String) : RecyclerView.Adapter<RowHolder>() {

    class Link {
        var title: String = ""
        var android_url: String = ""
        var redirect_type: String = ""
    }

    /**
     * Filled by Gson from the whole detail object. must_pay and can_zizhu are nullable, so a
     * missing key reads as null rather than false.
     */
    class HotelSchedule {
        var order_code: String = ""
        var order_status: String = ""
        var hotel_code: String = ""
        var hotel_name: String = ""
        var address: String = ""
        var lat: Double = 0.0
        var lng: Double = 0.0
        var start_date: String = ""
        var end_date: String = ""
        var amount: Int = 0
        var must_pay: Boolean? = null
        var can_zizhu: Boolean? = null
        var check_out: Link? = null
        var room_control: Link? = null
        var reward: Link? = null
        var checkout_bill_info: OrderInfo.CheckoutBillInfo? = null
        var services: Array<BusService>? = null
    }

    private var hotel: HotelSchedule? = null
    /**
     * Each Triple holds the title, description and extra text of one row.
     */
    private var lines = listOf<Triple<String, String, String>>()

    private var serviceClick: (BusService?) -> Unit = {}
    private var mapClick: (HotelSchedule) -> Unit = {}
    private var selectRoomClick: (HotelSchedule, Int) -> Unit = { _, _ -> }
    private var checkOutClick: (HotelSchedule) -> Unit = {}
    private var roomControlClick: (HotelSchedule?) -> Unit = {}
    private var rewardClick: (HotelSchedule) -> Unit = {}
    private var checkoutBillClick: (HotelSchedule) -> Unit = {}

    fun setOnServiceClick(l: (BusService?) -> Unit) = apply { serviceClick = l }
    fun setOnMapClick(l: (HotelSchedule) -> Unit) = apply { mapClick = l }
    fun setOnSelectRoomClick(l: (HotelSchedule, Int) -> Unit) = apply { selectRoomClick = l }
    fun setOnCheckOutClick(l: (HotelSchedule) -> Unit) = apply { checkOutClick = l }
    fun setOnRoomControlClick(l: (HotelSchedule?) -> Unit) = apply { roomControlClick = l }
    fun setOnRewardClick(l: (HotelSchedule) -> Unit) = apply { rewardClick = l }
    fun setOnCheckoutBillClick(l: (HotelSchedule) -> Unit) = apply { checkoutBillClick = l }

    fun setData(data: JsonObject) {
        if (kind == "hotel") {
            hotel = Gson().fromJson(data, HotelSchedule::class.java)
            lines = listOf()
        } else {
            hotel = null
            // The title falls back to name; the date falls back to the constructor's tripDate when
            // trip_date is missing or empty.
            lines = listOf(Triple(text(data, "title").ifEmpty { text(data, "name") },
                    "${text(data, "departure_station")} - ${text(data, "destination_station")}",
                    "${text(data, "trip_date").ifEmpty { tripDate }} ${text(data, "start_time")} - ${text(data, "end_time")}"))
        }
        notifyDataSetChanged()
    }

    fun setPlaneData(data: JsonObject, plane: PlaneTravel) =
            setTraffic(data, plane.title, plane.departure_station, plane.destination_station, plane.start_time, plane.end_time)

    fun setTrainData(data: JsonObject, train: TrainTravel) =
            setTraffic(data, train.title, train.departure_station, train.destination_station, train.start_time, train.end_time)

    private fun setTraffic(data: JsonObject, title: String, from: String, to: String, start: String, arrive: String) {
        hotel = null
        // The route line always contains " - ", so it is always kept. The order line is kept only
        // if at least one of order_status, passenger or seat is present; with none of them, there
        // is a single row.
        lines = listOf(Triple(title, "$from - $to", "$tripDate $start - $arrive"),
                Triple(text(data, "order_status"), text(data, "passenger"), text(data, "seat")))
                .filter { it.first.isNotEmpty() || it.second.isNotEmpty() || it.third.isNotEmpty() }
        notifyDataSetChanged()
    }

    /**
     * In hotel mode there are three fixed rows plus the services, so two services make five rows;
     * otherwise there is one row per line.
     */
    override fun getItemCount() = hotel?.let { 3 + (it.services?.size ?: 0) } ?: lines.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        // The local copy keeps the hotel bound at this moment in the click lambdas and allows the
        // smart cast, even if setData later replaces the field.
        val hotel = hotel
        if (hotel == null) {
            val (title, desc, extra) = lines[position]
            holder.bind(title, desc, extra)
            return
        }
        when (position) {
            0 -> holder.bind(hotel.hotel_name, hotel.address).onClick { mapClick(hotel) }
            // amount is the room count, so 2 shows as "2间".
            1 -> holder.bind("${hotel.start_date} - ${hotel.end_date}", "${hotel.amount}间", tripDate)
            2 -> {
                holder.bind("服务")
                // Only true shows self-service room choice; null and false both hide it. Each
                // action below depends on its own field.
                if (hotel.can_zizhu == true) holder.action("自助选房") { selectRoomClick(hotel, 0) }
                if (hotel.check_out != null) holder.action("自助退房") { checkOutClick(hotel) }
                if (hotel.room_control != null) holder.action("智能客房") { roomControlClick(hotel) }
                // An empty reward title falls back to the default label.
                if (hotel.reward != null) holder.action(hotel.reward!!.title.ifEmpty { "打赏" }) { rewardClick(hotel) }
                if (hotel.checkout_bill_info != null) holder.action("离店账单") { checkoutBillClick(hotel) }
            }
            else -> {
                // Services start at row 3, so row 4 shows services[1].
                val service = hotel.services!![position - 3]
                holder.bind(service.name, service.desc, image = service.icon).onClick { serviceClick(service) }
            }
        }
    }

    /**
     * Missing keys and non-primitive values (objects, arrays, JSON null) read as an empty string.
     */
    private fun text(data: JsonObject, key: String): String =
            if (data.has(key) && data[key].isJsonPrimitive) data[key].asString else ""
}
