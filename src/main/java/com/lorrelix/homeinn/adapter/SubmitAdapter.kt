/*
 * Holds the booking form's state in fields that the screen changes through setters. Every setter
 * ends in changed(), which redraws all ten fixed rows and calls the total callback so the host can
 * re-read getTotalPrice. Rows are bound by position, and subType decides which rows show content
 * and which keys go into the order. The host wires callbacks with chained set calls and reads the
 * choices back through the getters when it submits.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.EditText
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.model.Coupon
import com.lorrelix.homeinn.model.DailyPrices
import com.lorrelix.homeinn.model.HotelInfo
import com.lorrelix.homeinn.model.HourRoomType
import com.lorrelix.homeinn.model.Invoice
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.util.CalendarHelper
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.util.location.LocationInfo
import kotlin.math.roundToInt

/**
 * The booking form: room and dates, room count, guest contact, arrival time (hour rooms: the start
 * hour and the hour rules), coupons by date, insurance, scenic tickets, credit stay, invoice and
 * travel purpose. It keeps the choices and works out the price; getOrderParams gives the order.
 * subType 0 books nights, 1 is a points order, 2 an hour room.
 */
class SubmitAdapter(private val context: Context, private val room: HourRoomType, private val hotel: HotelInfo,
                    private val roomInfo: DailyPrices, private val subType: Int, private val isQuick: Boolean,
                    private val position: Int) : RecyclerView.Adapter<RowHolder>() {

    /**
     * The user is read once, at construction; contact name and phone start from it and fall back
     * to empty strings.
     */
    private val user: UserInfo? = DataManager(context).getUser()
    private var location: LocationInfo? = null
    private var saleCode = ""
    /**
     * -1 means no sale is chosen, so getOrNull yields null wherever salePos is used as an index.
     */
    private var salePos = -1
    private var roomNum = 1
    private var contactName = user?.name ?: ""
    private var contactPhone = user?.phone ?: ""
    private var arriveHour = 0
    private var hourRules = ""
    private var hourCoupons = ArrayList<Coupon>()
    private var invoice: Invoice? = null
    private var creditUsed = false
    private var insured = false
    private var purpose = ""
    private var ticketJson: JsonObject? = null
    /**
     * Add-on services with their counts: getTotalPrice adds price × count for each, and the last
     * row lists each one as an action.
     */
    private val addServices = HashMap<DailyPrices.MallInfo, Int>()
    /**
     * tickets maps each key to an array of coupon numbers and coupons maps a number to its Coupon,
     * and couponsByDate joins the two. The values of dateTickets are the chosen numbers, which
     * feed the coupon name, the coupon id and the daily_coupons parameter.
     */
    private var tickets = HashMap<String, Array<String>>()
    private var ticketDates = ArrayList<String>()
    private var coupons = HashMap<String, Coupon>()
    private var dateTickets = HashMap<String, String>()
    /**
     * Taken as given from the setters, not derived here; it is subtracted once from the total, not
     * once per room.
     */
    private var couponMoney = 0
    private var guaranteeNum = ""
    private var guaranteeFirstName = ""
    private var guaranteeLastName = ""

    private var contactClick: () -> Unit = {}
    private var ticketSelect: (HashMap<String, Array<String>>, ArrayList<String>, HashMap<String, Coupon>, HashMap<String, String>, Int, HashMap<String, HashMap<String, Coupon>>) -> Unit = { _, _, _, _, _, _ -> }
    private var invoiceSel: () -> Unit = {}
    private var creditSel: (Boolean) -> Unit = {}
    private var mallDesc: (DailyPrices.MallInfo) -> Unit = {}
    private var scoreDesc: () -> Unit = {}
    private var totalChanged: () -> Unit = {}
    private var book: () -> Unit = {}
    private var bookStudyTicket: () -> Unit = {}
    private var addContact: () -> Unit = {}
    private var applicantDesc: (DailyPrices.Insurance) -> Unit = {}
    private var numSel: (Int, Int) -> Unit = { _, _ -> }

    /**
     * An explicit sale code wins; otherwise the code of the sale at salePos is used, and a
     * position out of range gives an empty code.
     */
    fun setAccount(location: LocationInfo?, saleCode: String?, salePos: Int) = apply {
        this.location = location
        this.saleCode = saleCode ?: room.sale.getOrNull(salePos)?.code ?: ""
        this.salePos = salePos
    }

    fun setCallback(l: () -> Unit) = apply { contactClick = l }
    fun setOnTicketSelect(l: (HashMap<String, Array<String>>, ArrayList<String>, HashMap<String, Coupon>, HashMap<String, String>, Int, HashMap<String, HashMap<String, Coupon>>) -> Unit) = apply { ticketSelect = l }
    fun setOnInvoiceSel(l: () -> Unit) = apply { invoiceSel = l }
    fun setOnCreditSel(l: (Boolean) -> Unit) = apply { creditSel = l }
    fun setShowMallDesc(l: (DailyPrices.MallInfo) -> Unit) = apply { mallDesc = l }
    fun setShowScoreDesc(l: () -> Unit) = apply { scoreDesc = l }
    fun setSetTotalPrice(l: () -> Unit) = apply { totalChanged = l }
    fun setBook(l: () -> Unit) = apply { book = l }
    fun setBookStudyTicket(l: () -> Unit) = apply { bookStudyTicket = l }
    fun setAddContact(l: () -> Unit) = apply { addContact = l }
    fun setOnShowApplicantDesc(l: (DailyPrices.Insurance) -> Unit) = apply { applicantDesc = l }
    fun setShowNumSel(l: (Int, Int) -> Unit) = apply { numSel = l }

    fun setRoomNum(num: Int) { roomNum = num; changed() }
    fun setContact(name: String?, phone: String?) { contactName = name ?: ""; contactPhone = phone ?: ""; changed() }
    fun setArriveHour(hour: Int) { arriveHour = hour; changed() }
    fun setInvoice(invoice: Invoice?) { this.invoice = invoice; changed() }
    fun setCreditValid(valid: Boolean) { creditUsed = valid; changed() }
    fun setTicketJson(json: JsonObject) { ticketJson = json; changed() }

    fun setHourRules(rules: String, coupons: ArrayList<Coupon>) {
        hourRules = rules
        hourCoupons = coupons
        changed()
    }

    /**
     * Stores the caller's maps themselves, not copies, so later changes the caller makes to them
     * show on the next redraw.
     */
    fun setDailyCoupons(tickets: HashMap<String, Array<String>>, ticketDates: ArrayList<String>, coupons: HashMap<String, Coupon>,
                        dateTickets: HashMap<String, String>, couponMoney: Int) {
        this.tickets = tickets
        this.ticketDates = ticketDates
        this.coupons = coupons
        this.dateTickets = dateTickets
        this.couponMoney = couponMoney
        changed()
    }

    /**
     * Works like setDailyCoupons but keeps the current ticketDates, which decide whether the
     * coupon row can be tapped.
     */
    fun setSelectedTickets(tickets: HashMap<String, Array<String>>, coupons: HashMap<String, Coupon>, selTicket: HashMap<String, String>, couponMoney: Int) {
        this.tickets = tickets
        this.coupons = coupons
        dateTickets = selTicket
        this.couponMoney = couponMoney
        changed()
    }

    /**
     * Every setter and in-row toggle funnels through here, so the redraw and the total callback
     * always run together whenever a priced field changes.
     */
    private fun changed() {
        notifyDataSetChanged()
        totalChanged()
    }

    fun getUserInfo(): UserInfo? = user
    /**
     * Prefers the stored user's name over whatever was typed in the contact field.
     */
    fun getUserName(): String = user?.name ?: contactName
    fun getRoomNum(): Int = roomNum
    fun getAddServices(): HashMap<DailyPrices.MallInfo, Int> = addServices
    fun getCouponMoney(): Int = couponMoney
    /**
     * A coupon number with no matching Coupon is skipped in the name but still appears in
     * getCouponId.
     */
    fun getCouponName(): String = dateTickets.values.mapNotNull { coupons[it]?.name }.joinToString(",")
    fun getCouponId(): String = dateTickets.values.joinToString(",")
    fun getCouponPrice(): String = couponMoney.toString()
    /**
     * Whole hours without zero padding: 14 gives "14:00" and 9 gives "9:00".
     */
    fun getCheckInTime(): String = "$arriveHour:00"
    fun getTravelType(): String = purpose
    fun isCreditUsed(): Boolean = creditUsed
    fun isScoreUsed(): Boolean = subType == 1
    fun isTicketSelected(): Boolean = ticketJson != null
    fun isNeedGuarantee(): Boolean = false
    fun getGuaranteeNum(): String = guaranteeNum
    fun getGuaranteeFirstName(): String = guaranteeFirstName
    fun getGuaranteeLastName(): String = guaranteeLastName
    fun getCardType(): String = ""
    fun getGuarantee(): Map<String, String> = mapOf("card_no" to guaranteeNum, "first_name" to guaranteeFirstName, "last_name" to guaranteeLastName)

    /** The scenic ticket orders chosen (each with its "goods"). */
    fun getTicketOrder(): JsonArray = JsonArray().apply { ticketJson?.let { add(it) } }

    /** The scenic tickets' price: price × amount over their goods. */
    fun getTicketPrice(): Int = ticketJson?.getAsJsonArray("goods")
            ?.sumOf { it.asJsonObject["price"].asDouble * it.asJsonObject["amount"].asInt }?.roundToInt() ?: 0

    /** Whether the cancellation insurance is chosen. */
    fun getDiscountMoney(): Boolean = insured

    fun getActivityName(): String? = roomInfo.activity?.name
    fun getActivityMoney(): String? = roomInfo.activity?.amount?.toString()

    /** Points for all nights of one room. */
    fun getScorePrice(): Int = roomInfo.info.sumOf { it.score }

    /** The activity's reduction for all rooms. */
    fun getReduceMoney(): Int = roomInfo.activity?.let { if (it.reduce) it.amount * roomNum else 0 } ?: 0

    /**
     * Only a rule with categroy 1 and type 5 counts as a per-night reduction; any other rule, or a
     * null value, gives 0. For example, a price of 300 with value 20 nets 280 per night.
     */
    private fun perNightReduce(): Int = roomInfo.reduce_rules?.let { if (it.categroy == 1 && it.type == 5) it.value ?: 0 else 0 } ?: 0

    /**
     * Priced on the first night only, as (first night's price − per-night reduction) × rooms ×
     * insurance_rate, rounded: (300 − 20) × 2 × 0.05 = 28.
     */
    private fun premium(): Int {
        val insurance = roomInfo.insurance ?: return 0
        // Nothing is charged unless insurance exists, the user chose it, the hotel allows it and
        // at least one night is priced.
        if (!insured || insurance.can_insure != true || roomInfo.info.isEmpty()) return 0
        return ((roomInfo.info[0].price - perNightReduce()) * roomNum * insurance.insurance_rate).roundToInt()
    }

    /** Nights × rooms, less reductions and coupons, plus insurance and add-on services. */
    fun getTotalPrice(): Int {
        // Each night's price, net of the per-night reduction, is summed and then multiplied by
        // rooms: nights of 300 and 320 with reduction 20 and 2 rooms give (280 + 300) × 2 = 1160.
        val rooms = roomInfo.info.sumOf { it.price - perNightReduce() } * roomNum
        val malls = addServices.entries.sumOf { it.key.price * it.value }
        // The activity reduction and coupons come off, premium and add-ons go on, and the result
        // is floored at 0: 1160 − 100 − 50 + 28 = 1038.
        return maxOf(0, rooms - getReduceMoney() - couponMoney + premium() + malls)
    }

    /**
     * Assembles the order request. code is sent, as validate_code, only for points orders, and
     * insure and ali_credit are left out rather than sent as "0".
     */
    fun getOrderParams(code: String): HashMap<String, String> {
        val params = HashMap<String, String>()
        params["hotel_code"] = hotel.code
        params["room_type"] = room.room_type
        params["sale_code"] = saleCode
        params["amount"] = roomNum.toString()
        params["contact_name"] = contactName
        params["contact_phone"] = contactPhone
        // The chosen sale's rules take precedence; without a sale at salePos the room's own rules
        // apply, and a quick booking always sets must_pay to "1".
        val rules = room.sale.getOrNull(salePos)?.rules ?: room.rules
        params["must_pay"] = if (rules?.must_pay == true || isQuick) "1" else "0"
        params["purpose"] = purpose
        params["auth_token"] = user?.auth_token ?: ""
        if (subType == 2) {
            params["start_time"] = arriveHour.toString()
            // An hour-room stay is sent as a four-hour window starting at the arrival hour, for
            // example 14 to 18.
            params["end_time"] = (arriveHour + 4).toString()
        } else {
            // Nights take index 1 of CalendarHelper's dates as start_date and index 2 as end_date.
            val dates = CalendarHelper.calendars()
            params["start_date"] = Utils.format(dates[1], "yyyy-MM-dd")
            params["end_date"] = Utils.format(dates[2], "yyyy-MM-dd")
            params["arrive_time"] = getCheckInTime()
        }
        // Each chosen coupon is sent as key:number, comma-joined; with none chosen the value is an
        // empty string.
        params["daily_coupons"] = dateTickets.entries.joinToString(",") { "${it.key}:${it.value}" }
        if (insured) params["insure"] = "1"
        if (creditUsed) params["ali_credit"] = "1"
        if (subType == 1) {
            // Points are the per-room nightly total times rooms, so 200 points × 2 rooms sends
            // 400.
            params["score"] = (getScorePrice() * roomNum).toString()
            params["validate_code"] = code
        }
        invoice?.let { putInvoiceParams(params, it) }
        location?.let {
            params["location_city"] = it.city
            params["location_area"] = it.district
            params["location_street"] = it.street
        }
        return params
    }

    /**
     * The row count is fixed; rows that don't apply to the current subType are bound with null
     * instead of being removed.
     */
    override fun getItemCount() = ROWS

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        when (position) {
            0 -> {
                val dates = CalendarHelper.calendars()
                // Hour rooms show today's window from the arrival hour; other types show the
                // check-in and check-out dates and a night count taken from the number of priced
                // days.
                holder.bind(room.room_name, if (subType == 2) "今日 ${arriveHour}:00 - ${arriveHour + 4}:00"
                        else "${Utils.format(dates[1], "MM-dd")} - ${Utils.format(dates[2], "MM-dd")} 共${roomInfo.info.size}晚",
                        if (subType == 2) hourRules else roomInfo.hint)
            }
            // The picker callback gets max(room.amount, 1) first and the current room count
            // second.
            1 -> holder.bind("房间数 $roomNum 间").onClick { numSel(maxOf(room.amount, 1), roomNum) }
            2 -> {
                holder.bind("入住人")
                // Typing updates the fields directly and never calls changed(), so no redraw or
                // total callback follows a keystroke.
                holder.actions.addView(edit(contactName, "入住人姓名") { contactName = it })
                holder.actions.addView(edit(contactPhone, "手机号码") { contactPhone = it })
                holder.action("常用联系人") { contactClick() }
                holder.action("通讯录") { addContact() }
            }
            3 -> holder.bind(if (subType == 2) "入住时间" else "最晚到店", getCheckInTime()).onClick { bookStudyTicket() } // the hour picker
            4 -> when (subType) {
                // Points orders replace the coupon row with the points needed for all rooms, shown
                // against the user's balance.
                1 -> holder.bind("积分 ${getScorePrice() * roomNum}", "可用积分 ${user?.points ?: 0}").action("积分说明") { scoreDesc() }
                else -> {
                    holder.bind("优惠券", if (couponMoney > 0) "-¥$couponMoney  ${getCouponName()}" else "未使用")
                    // The row can be tapped only when there are coupon dates to choose from, and
                    // the callback gets the current maps plus couponsByDate.
                    if (ticketDates.isNotEmpty()) holder.onClick {
                        ticketSelect(tickets, ticketDates, coupons, dateTickets, couponMoney, couponsByDate())
                    }
                }
            }
            5 -> {
                val insurance = roomInfo.insurance
                if (insurance?.can_insure == true && subType == 0) {
                    // The toggle goes through changed(), so premium() and the total are
                    // recomputed.
                    holder.bind(if (insured) "✓ 取消险" else "取消险", "¥${premium()}").onClick { insured = !insured; changed() }
                    holder.action("说明") { applicantDesc(insurance) }
                } else {
                    holder.bind(null)
                }
            }
            6 -> if (subType == 0) {
                holder.bind("景点门票", if (ticketJson != null) "¥${getTicketPrice()}" else null)
                holder.action("添加门票") { book() }
            } else holder.bind(null)
            // The tap passes the current value out and leaves the actual change to setCreditValid.
            7 -> if (subType == 0) holder.bind(if (creditUsed) "✓ 信用住" else "信用住", "先住后付").onClick { creditSel(creditUsed) }
                 else holder.bind(null)
            8 -> holder.bind("发票", invoice?.invoice_head ?: "不需要").onClick { invoiceSel() }
            else -> {
                holder.bind("出行目的", purpose.ifEmpty { null })
                // A tap replaces any earlier purpose and redraws.
                arrayOf("商务出行", "休闲度假").forEach { p -> holder.action(p) { purpose = p; changed() } }
                addServices.keys.forEach { mall -> holder.action(mall.name) { mallDesc(mall) } }
            }
        }
    }

    /**
     * For each key in tickets, builds a map from coupon number to Coupon; numbers missing from
     * coupons are dropped, so a key may map to an empty map.
     */
    private fun couponsByDate(): HashMap<String, HashMap<String, Coupon>> {
        val map = HashMap<String, HashMap<String, Coupon>>()
        for ((date, numbers) in tickets) {
            map[date] = HashMap(numbers.mapNotNull { n -> coupons[n]?.let { n to it } }.toMap())
        }
        return map
    }

    /**
     * Builds a fresh input on each bind and reports every change after it is applied; a null
     * Editable is reported as an empty string.
     */
    private fun edit(text: String, hint: String, onChange: (String) -> Unit): EditText = EditText(context).apply {
        setText(text)
        this.hint = hint
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = onChange(s?.toString() ?: "")
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    companion object {
        private const val ROWS = 10
    }
}

/** The invoice fields of an order request: title and type, and for a company invoice (type 0) its tax and bank details. */
internal fun putInvoiceParams(params: MutableMap<String, String>, invoice: Invoice) {
    // Every space is stripped from the title, so "A B Co" is sent as "ABCo".
    params["invoice_title"] = invoice.invoice_head.replace(" ", "")
    params["invoice_type"] = invoice.type.toString()
    // Only type 0 sends the tax and bank fields; any other type sends just the title and type.
    if (invoice.type == 0) {
        params["tax_code"] = invoice.tax_code
        params["bank_name"] = invoice.bank_name
        params["bank_acc"] = invoice.bank_acc
        params["invoice_address"] = invoice.address
        params["invoice_mobile"] = invoice.mobile
    }
}
