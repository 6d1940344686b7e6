/*
 * Builds the trip list from one JSON answer. Schedules stay raw JSON objects and are parsed on
 * each bind, first into Schedule to read kind and date, then into the class their kind needs.
 * setData parses strategies and scenics once, while appendData only adds further schedules, so
 * paging never touches the cards. Every tap goes to a listener set through the chainable setOn...
 * methods; until one is set, the tap does nothing.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lorrelix.homeinn.model.ChatUrl
import com.lorrelix.homeinn.model.OrderInfo
import com.lorrelix.homeinn.model.PlaneTravel
import com.lorrelix.homeinn.model.ServiceItem
import com.lorrelix.homeinn.model.TrainTravel
import com.lorrelix.homeinn.model.TravelStrategy
import com.lorrelix.homeinn.model.Weather

/**
 * The Travel tab's trip list: a header with "book" and "add", then one row per entry of
 * data.schedules, drawn by its kind (0 hotel, 1 strategy as an agenda, 2 train, 3 plane), then
 * the cards of data.strategies and data.scenics.
 */
class TravelAdapter2(private val activity: Activity) : RecyclerView.Adapter<RowHolder>() {

    /**
     * Gson fills these holders by field name, so a key missing from the JSON keeps the default
     * shown here.
     */
    class Url {
        var android_url: String = ""
        var redirect_type: String = ""
    }

    class RoomControl {
        var url: Url? = null
    }

    class Reward {
        var title: String = ""
        var android_url: String = ""
        var redirect_type: String = ""
    }

    /**
     * Read from the same schedule object as Schedule; it carries the hotel-only fields of kind
     * "0".
     */
    class HotelTrip {
        var order_code: String = ""
        var hotel_code: String = ""
        var hotel_name: String = ""
        var start_date: String = ""
        var end_date: String = ""
        var is_external: Boolean = false
        var must_pay: Boolean = false
        var can_zizhu: Boolean = false
        var room_control: RoomControl? = null
        var reward: Reward? = null
        var chat_url: ChatUrl? = null
        var checkout_bill_info: OrderInfo.CheckoutBillInfo? = null
        var services: Array<ServiceItem>? = null
    }

    class Scenic {
        var id: String = ""
        var name: String = ""
        var image: String = ""
    }

    class Agenda {
        var id: String = ""
        var name: String = ""
    }

    /** One schedule: its id, kind, day, title and city; the row holds the fields of its kind beside them. */
    class Schedule {
        var id: String = ""
        var kind: String = ""
        var trip_date: String = ""
        var title: String = ""
        var strategy_id: String = ""
        var city_code: String = ""
        var weather: Weather? = null
    }

    private val gson = Gson()
    /**
     * Raw schedule objects, kept as JSON because each row is read into several classes.
     */
    private val schedules = mutableListOf<JsonObject>()
    private var strategies = arrayOf<TravelStrategy.Strategy>()
    private var scenics = arrayOf<Scenic>()

    private var bookClick: () -> Unit = {}
    private var addClick: () -> Unit = {}
    private var roomControlClick: (HotelTrip) -> Unit = {}
    private var serviceClick: (ServiceItem) -> Unit = {}
    private var strategyClick: (TravelStrategy.Strategy) -> Unit = {}
    private var scenicClick: (Scenic) -> Unit = {}
    private var hotelClick: (HotelTrip) -> Unit = {}
    private var planeClick: (PlaneTravel, String) -> Unit = { _, _ -> }
    private var trainClick: (TrainTravel, String) -> Unit = { _, _ -> }
    private var agendaClick: (Agenda, String) -> Unit = { _, _ -> }
    private var cityClick: (String?) -> Unit = {}
    private var rewardClick: (HotelTrip) -> Unit = {}
    private var chatClick: (HotelTrip) -> Unit = {}
    private var payClick: (HotelTrip) -> Unit = {}
    private var checkoutClick: (HotelTrip) -> Unit = {}

    /**
     * Each setter returns the adapter, so calls chain; a listener that is not set stays a no-op.
     */
    fun setOnBookClick(l: () -> Unit) = apply { bookClick = l }
    fun setOnAddClick(l: () -> Unit) = apply { addClick = l }
    fun setOnRoomControlClick(l: (HotelTrip) -> Unit) = apply { roomControlClick = l }
    fun setOnServiceClick(l: (ServiceItem) -> Unit) = apply { serviceClick = l }
    fun setOnStrategyClick(l: (TravelStrategy.Strategy) -> Unit) = apply { strategyClick = l }
    fun setOnScenicClick(l: (Scenic) -> Unit) = apply { scenicClick = l }
    fun setOnHotelClick(l: (HotelTrip) -> Unit) = apply { hotelClick = l }
    fun setOnPlaneClick(l: (PlaneTravel, String) -> Unit) = apply { planeClick = l }
    fun setOnTrainClick(l: (TrainTravel, String) -> Unit) = apply { trainClick = l }
    fun setOnAgendaClick(l: (Agenda, String) -> Unit) = apply { agendaClick = l }
    fun setOnCityClick(l: (String?) -> Unit) = apply { cityClick = l }
    fun setOnRewardClick(l: (HotelTrip) -> Unit) = apply { rewardClick = l }
    fun setOnChatClick(l: (HotelTrip) -> Unit) = apply { chatClick = l }
    fun setOnPayClick(l: (HotelTrip) -> Unit) = apply { payClick = l }
    fun setOnCheckoutClick(l: (HotelTrip) -> Unit) = apply { checkoutClick = l }

    /**
     * Replaces everything: schedules are cleared and the cards are re-read. A missing key, or null
     * data, leaves that part empty.
     */
    fun setData(data: JsonObject?) {
        schedules.clear()
        strategies = if (data != null && data.has("strategies")) gson.fromJson(data["strategies"], Array<TravelStrategy.Strategy>::class.java) else arrayOf()
        scenics = if (data != null && data.has("scenics")) gson.fromJson(data["scenics"], Array<Scenic>::class.java) else arrayOf()
        appendData(data)
    }

    fun appendData(data: JsonObject?) {
        // Only a JSON array under "schedules" is read. Each element must be an object, because
        // asJsonObject throws on anything else.
        if (data != null && data.has("schedules") && data["schedules"].isJsonArray) {
            data["schedules"].asJsonArray.forEach { schedules.add(it.asJsonObject) }
        }
        notifyDataSetChanged()
    }

    /**
     * Header, schedules, strategies and scenics, in that order; with null data the count is 1, the
     * header alone.
     */
    override fun getItemCount() = schedules.size + strategies.size + scenics.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        if (position == 0) {
            // The empty-list note is passed only when there are no schedules.
            holder.bind("我的行程", if (schedules.isEmpty()) "暂无行程" else null)
            holder.action("开始预订") { bookClick() }
            holder.action("添加行程") { addClick() }
            return
        }
        // Index into the cards after the header and schedules; it is negative for a schedule row.
        // With 2 schedules, 3 strategies and 1 scenic (7 rows), position 5 gives card 2
        // (strategies[2]), position 6 gives card 3 (scenics[0]), and position 2 gives card -1
        // (schedules[1]).
        val card = position - 1 - schedules.size
        if (card >= strategies.size) {
            val scenic = scenics[card - strategies.size]
            holder.bind(scenic.name, image = scenic.image).onClick { scenicClick(scenic) }
            return
        } else if (card >= 0) {
            val strategy = strategies[card]
            holder.bind(strategy.name, strategy.desp, image = strategy.image).onClick { strategyClick(strategy) }
            return
        }
        val row = schedules[position - 1]
        val s = gson.fromJson(row, Schedule::class.java)
        // The date comes from the schedule, not from the plane or train class, and is passed to
        // their listeners together with the item.
        val date = s.trip_date
        // kind is a string, so the cases compare text "0" to "3"; any other kind falls back to
        // title and date.
        when (s.kind) {
            "0" -> {
                val hotel = gson.fromJson(row, HotelTrip::class.java)
                holder.bind(hotel.hotel_name, "${hotel.start_date} - ${hotel.end_date}", s.weather?.city).onClick { hotelClick(hotel) }
                // The city label opens the city by the schedule's city_code, separately from the
                // row tap that opens the hotel.
                holder.extra.setOnClickListener { cityClick(s.city_code) }
                // Actions are added in a fixed order: pay, check out, room control, reward, chat,
                // then one per service. Each appears only when its field is set.
                if (hotel.must_pay) holder.action("去支付") { payClick(hotel) }
                if (hotel.can_zizhu) holder.action("退房") { checkoutClick(hotel) }
                if (hotel.room_control != null) holder.action("客控") { roomControlClick(hotel) }
                // The reward and chat buttons are labelled with their own title and name.
                hotel.reward?.let { holder.action(it.title) { rewardClick(hotel) } }
                hotel.chat_url?.let { holder.action(it.name) { chatClick(hotel) } }
                hotel.services?.forEach { service -> holder.action(service.name) { serviceClick(service) } }
            }
            "3" -> gson.fromJson(row, PlaneTravel::class.java).let { plane ->
                holder.bind(plane.title, "${plane.departure_station} - ${plane.destination_station}", "$date ${plane.start_time}")
                        .onClick { planeClick(plane, date) }
            }
            "2" -> gson.fromJson(row, TrainTravel::class.java).let { train ->
                holder.bind(train.title, "${train.departure_station} - ${train.destination_station}", "$date ${train.start_time}")
                        .onClick { trainClick(train, date) }
            }
            // a strategy in the trips opens as an agenda of that strategy; the schedule id is what its delete takes
            "1" -> Agenda().apply { id = s.strategy_id; name = s.title }.let { agenda ->
                holder.bind(agenda.name, date).onClick { agendaClick(agenda, s.id) }
            }
            else -> holder.bind(s.title, date)
        }
    }
}
