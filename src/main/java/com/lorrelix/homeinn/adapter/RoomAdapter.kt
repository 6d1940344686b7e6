/*
 * Keeps a hotel's room data and builds from it an ordered list of rows, each bound by its kind.
 * setRooms and showEmpty both rebuild through build. The rows are, in order: the header when a
 * hotel is set; the sell banner, banner and notice when they have content; the rights info; then
 * either the room rows or a single empty row. Taps are mostly passed to callbacks set through the
 * setOn* methods, which return the adapter so they can be chained; only the header starts
 * activities itself. btg goes back with every vip and book tap.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.HotelDetailActivity
import com.lorrelix.homeinn.activity.HotelPhotosActivity
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.HotelInfo
import com.lorrelix.homeinn.model.HourRoomType
import com.lorrelix.homeinn.util.CalendarHelper
import com.lorrelix.homeinn.util.Utils

/**
 * A hotel's room page: the hotel header (call, dates), banners and notices, then one row per room
 * type with its member price and one book button per sale plan; or an empty row with a retry.
 * saleType 0 books nights, 1 hour rooms, 3 early-morning rooms; hotelDis is the distance text.
 */
class RoomAdapter(private val context: Context, private val saleType: Int, private val hotelDis: String?) : RecyclerView.Adapter<RowHolder>() {
    private var hotel: HotelInfo? = null
    private var rooms = arrayOf<HourRoomType>()
    /**
     * Kept across setRooms calls that leave type out.
     */
    private var btg = 0
    private var bannerInfo: HourRoomType.BannerInfo? = null
    private var sellBanner: HourRoomType.SellBanner? = null
    private var rightInfo: ApiResponse.RightInfo? = null
    private var hoursInfo: ApiResponse.HoursInfo? = null
    private var notification: ApiResponse.ListNotification? = null
    /**
     * Non-null means the empty row replaces the room rows; an empty string still counts.
     */
    private var emptyMessage: String? = null
    private var rows = listOf<Any>()

    private var call: (HotelInfo?) -> Unit = {}
    private var vip: (HourRoomType, Int, Int) -> Unit = { _, _, _ -> }
    private var detail: (Array<HourRoomType.RoomRate.PreferentialDetail>?, String) -> Unit = { _, _ -> }
    private var roomDetail: (HourRoomType) -> Unit = {}
    private var dateChoice: () -> Unit = {}
    private var book: (HourRoomType, Int, Int) -> Unit = { _, _, _ -> }
    private var refresh: () -> Unit = {}
    private var sellBannerClick: (HourRoomType.SellBanner) -> Unit = {}
    private var jsonLink: (JsonObject) -> Unit = {}
    private var link: (HourRoomType.BannerInfo) -> Unit = {}
    private var ticket: (ApiResponse.ListNotification?) -> Unit = {}

    fun setOnCallListener(l: (HotelInfo?) -> Unit) = apply { call = l }
    fun setOnVipListener(l: (HourRoomType, Int, Int) -> Unit) = apply { vip = l }
    fun setOnDetailListener(l: (Array<HourRoomType.RoomRate.PreferentialDetail>?, String) -> Unit) = apply { detail = l }
    fun setOnRoomDetailListener(l: (HourRoomType) -> Unit) = apply { roomDetail = l }
    fun setOnDateChoiceListener(l: () -> Unit) = apply { dateChoice = l }
    fun setOnBookListener(l: (HourRoomType, Int, Int) -> Unit) = apply { book = l }
    fun setOnRefreshListener(l: () -> Unit) = apply { refresh = l }
    fun setOnSellBannerListener(l: (HourRoomType.SellBanner) -> Unit) = apply { sellBannerClick = l }
    fun setOnJsonLinkListener(l: (JsonObject) -> Unit) = apply { jsonLink = l }
    fun setOnLinkListener(l: (HourRoomType.BannerInfo) -> Unit) = apply { link = l }
    fun setOnTicketListener(l: (ApiResponse.ListNotification?) -> Unit) = apply { ticket = l }

    /** type is 1 when the member ("btg") price applies, 0 otherwise; it goes back with vip/book taps. */
    fun setRooms(hotel: HotelInfo?, rooms: Array<HourRoomType>, type: Int = btg,
                 bannerInfo: HourRoomType.BannerInfo? = this.bannerInfo, sellBanner: HourRoomType.SellBanner? = this.sellBanner,
                 rightInfo: ApiResponse.RightInfo? = this.rightInfo, hoursInfo: ApiResponse.HoursInfo? = this.hoursInfo,
                 notification: ApiResponse.ListNotification? = this.notification) {
        // Arguments left out default to the current values, so a call with only hotel and rooms
        // keeps btg, the banners, the notice and the rights info.
        this.hotel = hotel
        this.rooms = rooms
        btg = type
        this.bannerInfo = bannerInfo
        this.sellBanner = sellBanner
        this.rightInfo = rightInfo
        this.hoursInfo = hoursInfo
        this.notification = notification
        // New rooms hide the empty row; an empty array keeps whatever showEmpty set.
        if (rooms.isNotEmpty()) emptyMessage = null
        build()
    }

    fun showEmpty(message: String?, show: Boolean, icon: Int = 0) {
        // show false removes the empty row; show true with a null message still shows it, with no
        // text.
        emptyMessage = if (show) message ?: "" else null
        build()
    }

    /** Whether any room can be booked now. */
    fun isEnabledFlag(): Boolean = rooms.any { it.amount > 0 }

    /** The lowest price of the rooms, "0" without one. */
    fun lowestPriceText(): String = rooms.flatMap { it.price.mapNotNull { p -> p.price.toFloatOrNull() } }.minOrNull()
            ?.let { if (it % 1 == 0f) it.toInt().toString() else it.toString() } ?: "0"

    private fun build() {
        val list = mutableListOf<Any>()
        // Row order here is the display order; HEADER and EMPTY are markers matched by identity.
        if (hotel != null) list.add(HEADER)
        sellBanner?.let { if (it.image.isNotEmpty() || it.title.isNotEmpty()) list.add(it) }
        bannerInfo?.let { if (it.image.isNotEmpty() || it.title.isNotEmpty()) list.add(it) }
        notification?.let { if (it.content.isNotEmpty()) list.add(it) }
        rightInfo?.let { list.add(it) }
        // The empty row replaces the rooms rather than joining them.
        if (emptyMessage != null) list.add(EMPTY) else list.addAll(rooms)
        rows = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val row = rows[position]
        when (row) {
            HEADER -> {
                // HEADER is only added when hotel is non-null, so the !! holds.
                val hotel = hotel!!
                // Only night sales (saleType 0) show a date range, taken from entries 1 and 2 of
                // CalendarHelper.calendars(); hour and early-morning sales show a fixed label.
                val dates = if (saleType == 0) CalendarHelper.calendars() else null
                // Address and distance are joined, leaving out whichever is null.
                holder.bind(hotel.name, listOfNotNull(hotel.address, hotelDis).joinToString("  "),
                        dates?.let { "${Utils.format(it[1], "MM-dd")} - ${Utils.format(it[2], "MM-dd")}" } ?: "今日", hotel.photo)
                holder.onClick { context.startActivity(Intent(context, HotelDetailActivity::class.java).putExtra("hotel_info", hotel)) }
                // Tapping the image opens the photo screen with just this hotel's photo and an
                // empty panorama.
                holder.icon.setOnClickListener {
                    context.startActivity(Intent(context, HotelPhotosActivity::class.java).putExtra("photos", arrayOf(hotel.photo)).putExtra("panorama", ""))
                }
                // The third text and the date button both open the date choice.
                holder.extra.setOnClickListener { dateChoice() }
                holder.action("电话") { call(hotel) }
                holder.action("选择日期") { dateChoice() }
            }
            EMPTY -> holder.bind(emptyMessage).action("重新加载") { refresh() }
            is HourRoomType.SellBanner -> holder.bind(row.title, image = row.image).onClick { sellBannerClick(row) }
            is HourRoomType.BannerInfo -> holder.bind(row.title, image = row.image).onClick { link(row) }
            is ApiResponse.ListNotification -> holder.bind(row.content).onClick { ticket(row) }
            is ApiResponse.RightInfo -> {
                // RightInfo is read as JSON: a title, plus a links array whose object entries each
                // become a button that hands its object to jsonLink; other entries are skipped.
                val json = Gson().toJsonTree(row).asJsonObject
                holder.bind(json["title"]?.asString)
                if (json.has("links") && json["links"].isJsonArray) {
                    json.getAsJsonArray("links").filter { it.isJsonObject }.map { it.asJsonObject }.forEach { l ->
                        holder.action(l["name"]?.asString ?: "") { jsonLink(l) }
                    }
                }
            }
            is HourRoomType -> bindRoom(holder, row)
        }
    }

    private fun bindRoom(holder: RowHolder, room: HourRoomType) {
        // Only the first price is shown; having more than one adds a member-price button.
        val price = room.price.firstOrNull()
        holder.bind(room.room_name, price?.let { "¥${it.price}  ${it.desp}" },
                if (room.amount > 0) null else context.getString(R.string.label_room_full)).onClick { roomDetail(room) }
        // vip always gets plan index 0.
        if (room.price.size > 1) holder.action("会员价") { vip(room, 0, btg) }
        if (room.amount > 0) {
            // A room with no sale plans gets one book button with index 0; otherwise each plan's
            // button passes its own index. Full rooms get no book button.
            if (room.sale.isEmpty()) {
                holder.action("预订") { book(room, 0, btg) }
            } else {
                room.sale.forEachIndexed { i, sale -> holder.action(sale.name) { book(room, i, btg) } }
            }
        }
    }

    companion object {
        /**
         * Row markers, matched by identity in onBindViewHolder.
         */
        private val HEADER = Any()
        private val EMPTY = Any()
    }
}
