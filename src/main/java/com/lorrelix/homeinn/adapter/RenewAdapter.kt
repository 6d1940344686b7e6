/*
 * Holds the renewal's state (dates, room list, chosen room, daily prices, coupons and invoice) and
 * shows it as four fixed rows followed by one row per room. Every setter ends in changed, which
 * redraws and calls updatePriceViews so that the screen's totals follow nightCount, discountAmount
 * and totalPrice. Changing the leave date or the room drops the prices and coupons and asks for
 * new ones through refreshRoomList or selectRoom. setDailyPrices then fills the per-night coupon
 * maps, and the coupon screen's choice comes back through applyCoupons. buildOrderParams turns the
 * final state into request fields.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.model.Coupon
import com.lorrelix.homeinn.model.DailyPrices
import com.lorrelix.homeinn.model.HourRoomType
import com.lorrelix.homeinn.model.Invoice
import com.lorrelix.homeinn.model.OrderInfo
import com.lorrelix.homeinn.util.Utils
import java.util.Calendar

/**
 * Renewing a stay: the hotel and room, the new leave date (the stay's end is the new start), the
 * room types on offer for those nights, coupons by night, the invoice; it works out the price and
 * gives the renewal order's parameters.
 */
class RenewAdapter(private val context: Context, private var hotelName: String, private var hotelCode: String,
                   private var roomName: String, private var roomType: String) : RecyclerView.Adapter<RowHolder>() {
    private var order: OrderInfo? = null
    private var start: Calendar = Calendar.getInstance()
    /**
     * Both dates start at the current time, so nightCount is 0 until setDates.
     */
    private var end: Calendar = Calendar.getInstance()
    private var rooms = arrayOf<HourRoomType>()
    private var roomTip = ""
    /**
     * The chosen room; room rows compare against it by identity.
     */
    private var room: HourRoomType? = null
    private var prices: DailyPrices? = null
    private var invoice: Invoice? = null
    /**
     * Per night: the date mapped to the ticket numbers offered that night.
     */
    private var tickets = HashMap<String, Array<String>>()
    /**
     * Ticket number to coupon, across all nights.
     */
    private var coupons = HashMap<String, Coupon>()
    /**
     * The ticket chosen for each date, as applyCoupons gave it; sent as daily_coupons.
     */
    private var selTickets = HashMap<String, String>()
    /**
     * The discount from chosen coupons; only applyCoupons sets it and clearCoupons zeroes it.
     */
    private var couponMoney = 0

    private var pickDate: () -> Unit = {}
    private var selectRoom: (HourRoomType?) -> Unit = {}
    private var openCoupon: (HashMap<String, Array<String>>, ArrayList<String>, HashMap<String, Coupon>, HashMap<String, String>, Int, HashMap<String, HashMap<String, Coupon>>) -> Unit = { _, _, _, _, _, _ -> }
    private var openInvoice: () -> Unit = {}
    private var updatePriceViews: () -> Unit = {}
    private var refreshRoomList: () -> Unit = {}

    fun onPickDate(l: () -> Unit) = apply { pickDate = l }
    fun onSelectRoom(l: (HourRoomType?) -> Unit) = apply { selectRoom = l }
    fun onOpenCoupon(l: (HashMap<String, Array<String>>, ArrayList<String>, HashMap<String, Coupon>, HashMap<String, String>, Int, HashMap<String, HashMap<String, Coupon>>) -> Unit) = apply { openCoupon = l }
    fun onOpenInvoice(l: () -> Unit) = apply { openInvoice = l }
    fun onUpdatePriceViews(l: () -> Unit) = apply { updatePriceViews = l }
    fun onRefreshRoomList(l: () -> Unit) = apply { refreshRoomList = l }

    fun setHotelInfo(hotelName: String, hotelCode: String, roomName: String, roomType: String) {
        this.hotelName = hotelName
        this.hotelCode = hotelCode
        this.roomName = roomName
        this.roomType = roomType
        changed()
    }

    fun setOrderInfo(order: OrderInfo?) {
        this.order = order
        changed()
    }

    /** A new leave date drops the prices and room list, which are fetched again for the new nights. */
    fun setDates(start: Calendar, end: Calendar) {
        // Only the leave date decides this; a new start alone never triggers a refetch.
        val moved = Utils.daysBetween(this.end, end) != 0
        this.start = start
        this.end = end
        // With no rooms loaded yet nothing is refetched here; the first room list comes through
        // setRooms.
        if (moved && rooms.isNotEmpty()) {
            prices = null
            clearCoupons()
            refreshRoomList()
        }
        changed()
    }

    fun setRooms(rooms: Array<HourRoomType>, roomTip: String) {
        this.rooms = rooms
        this.roomTip = roomTip
        // Prefers the room type the stay already has, else the first room offered. An empty array
        // leaves room null, and then selectRoom is not called.
        room = rooms.find { it.room_type == roomType } ?: rooms.firstOrNull()
        changed()
        // Called after changed, so the caller fetches prices for the room already drawn as chosen.
        if (room != null) selectRoom(room)
    }

    fun setDailyPrices(prices: DailyPrices) {
        this.prices = prices
        // Coupons of the old prices are cleared before the new nights' coupons are filled in.
        clearCoupons()
        for (dateCoupon in prices.coupons) {
            // A date listed twice keeps its later tickets, and a ticket_no seen twice keeps its
            // later coupon.
            tickets[dateCoupon.date] = dateCoupon.tickets.map { it.ticket_no }.toTypedArray()
            dateCoupon.tickets.forEach { coupons[it.ticket_no] = it }
        }
        changed()
    }

    /**
     * The coupon screen's maps replace the current ones outright; nothing is merged.
     */
    fun applyCoupons(tickets: HashMap<String, Array<String>>, coupons: HashMap<String, Coupon>, selTickets: HashMap<String, String>, couponMoney: Int) {
        this.tickets = tickets
        this.coupons = coupons
        this.selTickets = selTickets
        this.couponMoney = couponMoney
        changed()
    }

    fun setInvoice(invoice: Invoice?) {
        this.invoice = invoice
        changed()
    }

    fun selectedInvoice(): Invoice? = invoice

    /**
     * The daily prices, null while they are being fetched again.
     */
    fun currentRoom(): DailyPrices? = prices

    /** Rooms renewed: the stay's one room. */
    fun currentRoomType(): Int = 1

    /**
     * Never negative: a leave date before the start gives 0 nights.
     */
    fun nightCount(): Int = maxOf(0, Utils.daysBetween(start, end))

    /**
     * Example: couponMoney 30 plus an activity with reduce true and amount 20 gives 50; with
     * reduce false it is 30.
     */
    fun discountAmount(): Int = couponMoney + (prices?.activity?.let { if (it.reduce) it.amount else 0 } ?: 0)

    /**
     * Example: nights priced 200 and 220 less a discount of 50 give 370. A discount above the sum
     * gives 0, and no prices give 0.
     */
    fun totalPrice(): Int = maxOf(0, (prices?.info?.sumOf { it.price } ?: 0) - discountAmount())

    fun buildOrderParams(couponCode: String): HashMap<String, String> {
        val params = HashMap<String, String>()
        val order = order
        params["hotel_code"] = hotelCode
        // Falls back to the room type given at construction when no room is chosen.
        params["room_type"] = room?.room_type ?: roomType
        // Uses only the first sale plan; empty when the room has none.
        params["sale_code"] = room?.sale?.firstOrNull()?.code ?: ""
        params["amount"] = "1"
        params["start_date"] = Utils.format(start, "yyyy-MM-dd")
        params["end_date"] = Utils.format(end, "yyyy-MM-dd")
        params["contact_name"] = order?.contact_name ?: ""
        params["contact_phone"] = order?.contact_phone ?: ""
        params["must_pay"] = "1"
        params["renew_order_code"] = order?.order_code ?: ""
        params["auth_token"] = DataManager(context).getAuthToken()
        // Each chosen date and ticket as date:ticket, joined by commas in HashMap order; empty
        // when nothing is chosen.
        params["daily_coupons"] = selTickets.entries.joinToString(",") { "${it.key}:${it.value}" }
        if (couponCode.isNotEmpty()) params["coupon_code"] = couponCode
        // Invoice fields are added only when an invoice was set.
        invoice?.let { putInvoiceParams(params, it) }
        return params
    }

    private fun clearCoupons() {
        // Fresh maps are assigned, so a map handed earlier to openCoupon keeps its contents.
        tickets = HashMap()
        coupons = HashMap()
        selTickets = HashMap()
        couponMoney = 0
    }

    private fun changed() {
        notifyDataSetChanged()
        updatePriceViews()
    }

    /**
     * Positions 0 to 3 are hotel, dates, coupons and invoice; rooms start at position 4.
     */
    override fun getItemCount() = 4 + rooms.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        when (position) {
            0 -> holder.bind(hotelName, roomName, order?.let { "${it.contact_name} ${it.contact_phone}" })
            1 -> holder.bind("续住至 ${Utils.format(end, "MM-dd")}", "${Utils.format(start, "MM-dd")} 起 共${nightCount()}晚").onClick { pickDate() }
            2 -> {
                // Shows the discount once coupons are applied; otherwise a no-coupons note when no
                // night has tickets, else an unused note.
                holder.bind("优惠券", if (couponMoney > 0) "-¥$couponMoney" else if (tickets.isEmpty()) "无可用优惠券" else "未使用")
                // Without tickets the row gets no click, since bind already cleared the last one.
                if (tickets.isNotEmpty()) holder.onClick {
                    val byDate = HashMap<String, HashMap<String, Coupon>>()
                    // Regroups the coupons by date and drops ticket numbers that have no Coupon in
                    // coupons.
                    tickets.forEach { (date, numbers) -> byDate[date] = HashMap(numbers.mapNotNull { n -> coupons[n]?.let { n to it } }.toMap()) }
                    // The dates are passed in sorted order, beside the full maps and the current
                    // discount.
                    openCoupon(tickets, ArrayList(tickets.keys.sorted()), coupons, selTickets, couponMoney, byDate)
                }
            }
            // The room tip shows only while no rooms are listed.
            3 -> holder.bind("发票", invoice?.invoice_head ?: "不需要", if (rooms.isEmpty()) roomTip else null).onClick { openInvoice() }
            else -> {
                val r = rooms[position - 4]
                holder.bind(if (r === room) "✓ ${r.room_name}" else r.room_name, r.price.firstOrNull()?.let { "¥${it.price}" },
                        if (r.amount > 0) null else "满房").onClick {
                    // A full room (amount 0 or less) shows the full label and ignores taps.
                    if (r.amount > 0) {
                        room = r
                        // The old room's prices are dropped; the new room's prices arrive after
                        // selectRoom.
                        prices = null
                        clearCoupons()
                        changed()
                        selectRoom(r)
                    }
                }
            }
        }
    }
}
