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

/**
 * The Travel tab's trip list: a header with "book" and "add", then one row per entry of
 * data.schedules, drawn by its kind (hotel, plane, train, strategy, scenic, agenda).
 */
class TravelAdapter2(private val activity: Activity) : RecyclerView.Adapter<RowHolder>() {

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

    class HotelTrip {
        var order_code: String = ""
        var hotel_code: String = ""
        var hotel_name: String = ""
        var start_date: String = ""
        var end_date: String = ""
        var is_external: Boolean = false
        var must_pay: Boolean = false
        var can_checkout: Boolean = false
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

    /** One schedule: its kind, day and city, and the entry of that kind. */
    class Schedule {
        var kind: String = ""
        var trip_date: String = ""
        var city_name: String? = null
        var hotel: HotelTrip? = null
        var plane: PlaneTravel? = null
        var train: TrainTravel? = null
        var strategy: TravelStrategy.Strategy? = null
        var scenic: Scenic? = null
        var agenda: Agenda? = null
    }

    private val gson = Gson()
    private val schedules = mutableListOf<Schedule>()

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

    fun setData(data: JsonObject?) {
        schedules.clear()
        appendData(data)
    }

    fun appendData(data: JsonObject?) {
        if (data != null && data.has("schedules") && data["schedules"].isJsonArray) {
            schedules.addAll(gson.fromJson(data["schedules"], Array<Schedule>::class.java))
        }
        notifyDataSetChanged()
    }

    override fun getItemCount() = schedules.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        if (position == 0) {
            holder.bind("我的行程", if (schedules.isEmpty()) "暂无行程" else null)
            holder.action("开始预订") { bookClick() }
            holder.action("添加行程") { addClick() }
            return
        }
        val s = schedules[position - 1]
        val date = s.trip_date
        val hotel = s.hotel
        val plane = s.plane
        val train = s.train
        val strategy = s.strategy
        val scenic = s.scenic
        val agenda = s.agenda
        when {
            hotel != null -> {
                holder.bind(hotel.hotel_name, "${hotel.start_date} - ${hotel.end_date}", s.city_name).onClick { hotelClick(hotel) }
                holder.extra.setOnClickListener { cityClick(s.city_name) }
                if (hotel.must_pay) holder.action("去支付") { payClick(hotel) }
                if (hotel.can_checkout) holder.action("退房") { checkoutClick(hotel) }
                if (hotel.room_control != null) holder.action("客控") { roomControlClick(hotel) }
                hotel.reward?.let { holder.action(it.title) { rewardClick(hotel) } }
                hotel.chat_url?.let { holder.action(it.name) { chatClick(hotel) } }
                hotel.services?.forEach { service -> holder.action(service.name) { serviceClick(service) } }
            }
            plane != null -> holder.bind(plane.title, "${plane.start_station} - ${plane.end_station}", "$date ${plane.start_time}")
                    .onClick { planeClick(plane, date) }
            train != null -> holder.bind(train.title, "${train.start_station} - ${train.end_station}", "$date ${train.start_time}")
                    .onClick { trainClick(train, date) }
            strategy != null -> holder.bind(strategy.name, strategy.desp, date, strategy.image).onClick { strategyClick(strategy) }
            scenic != null -> holder.bind(scenic.name, date, image = scenic.image).onClick { scenicClick(scenic) }
            agenda != null -> holder.bind(agenda.name, date).onClick { agendaClick(agenda, date) }
            else -> holder.bind(s.kind, date)
        }
    }
}
