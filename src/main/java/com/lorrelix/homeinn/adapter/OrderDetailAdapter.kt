/*
 * Shows one hotel order as four fixed rows (status, hotel, stay, services) followed by one row per
 * charge line, all read from the order passed to setOrder. Each button passes the whole order to
 * its callback. The callbacks do nothing until set through the chaining setters. hasCancelBtn is
 * fixed at construction, while isNew arrives with each order.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.ViewGroup
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.OrderInfo

/**
 * A hotel order's detail: status and code, the hotel (tap, call, map, taxi), the stay (dates,
 * room, guests, contact), the price lines, and the order's services (room control, self service
 * check-in, check-out, cancel while it can be cancelled).
 */
class OrderDetailAdapter(private val context: Context, private val metrics: DisplayMetrics,
                         private val hasCancelBtn: Boolean) : RecyclerView.Adapter<RowHolder>() {
    private var order: OrderInfo? = null
    private var isNew = false

    private var hotelClick: (OrderInfo) -> Unit = {}
    private var cancelClick: (OrderInfo) -> Unit = {}
    private var taxiClick: (OrderInfo) -> Unit = {}
    private var mapClick: (OrderInfo) -> Unit = {}
    private var roomControlClick: (OrderInfo) -> Unit = {}
    private var selfServiceClick: (OrderInfo, Int) -> Unit = { _, _ -> }
    private var callClick: (OrderInfo) -> Unit = {}
    private var checkoutClick: (OrderInfo) -> Unit = {}

    fun onHotelClick(l: (OrderInfo) -> Unit) = apply { hotelClick = l }
    fun onCancelClick(l: (OrderInfo) -> Unit) = apply { cancelClick = l }
    fun onTaxiClick(l: (OrderInfo) -> Unit) = apply { taxiClick = l }
    fun onMapClick(l: (OrderInfo) -> Unit) = apply { mapClick = l }
    fun onRoomControlClick(l: (OrderInfo) -> Unit) = apply { roomControlClick = l }
    fun onSelfServiceClick(l: (OrderInfo, Int) -> Unit) = apply { selfServiceClick = l }
    fun onCallClick(l: (OrderInfo) -> Unit) = apply { callClick = l }
    fun onCheckoutClick(l: (OrderInfo) -> Unit) = apply { checkoutClick = l }

    fun setOrder(order: OrderInfo?, isNewOrder: Boolean) {
        this.order = order
        isNew = isNewOrder
        notifyDataSetChanged()
    }

    /**
     * A null order gives no rows. Otherwise two charges give 6 rows, with positions 4 and 5
     * binding charges 0 and 1. A null charges_details counts as none.
     */
    override fun getItemCount() = if (order == null) 0 else 4 + (order!!.charges_details?.size ?: 0)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        // Forcing is safe because no row exists while order is null.
        val order = order!!
        when (position) {
            0 -> {
                // The booked tag appears only when setOrder was told the order is new.
                holder.bind(orderStatusText(order.order_status), "订单号 ${order.order_code}", if (isNew) "预订成功" else null)
                // Cancel needs both the constructor flag and a status of R, W, B, P or D; any
                // other status shows no cancel action.
                if (hasCancelBtn && order.order_status in arrayOf("R", "W", "B", "P", "D")) holder.action("取消订单") { cancelClick(order) }
            }
            1 -> {
                holder.bind(order.hotel_name, order.address, order.tel).onClick { hotelClick(order) }
                holder.action("电话") { callClick(order) }
                holder.action("地图") { mapClick(order) }
                holder.action("打车") { taxiClick(order) }
            }
            // A null date becomes empty text on its side of the dash.
            2 -> holder.bind("${order.start_date ?: ""} - ${order.end_date ?: ""}", "${order.room_name} × ${order.amount}",
                    "${order.contact_name} ${order.contact_phone}")
            3 -> {
                holder.bind("服务", null)
                // Room control needs both the flag and a non-null service object.
                if (order.show_room_control && order.room_control_service != null) holder.action("客房控制") { roomControlClick(order) }
                val service = when (order.service_status) { // the self-service labels, as SelfServiceActivity shows them
                    "S" -> context.getString(R.string.label_order_self_status_sel)
                    "W" -> context.getString(R.string.label_order_self_status_sel_wait)
                    "I" -> context.getString(R.string.label_order_self_status_in)
                    else -> "自助选房"
                }
                // Self service requires can_zizhu. The second argument is -1 when check-in
                // contacts are null or empty, and 0 otherwise.
                if (order.can_zizhu) holder.action(service) { selfServiceClick(order, if (order.checkin_contacts.isNullOrEmpty()) -1 else 0) }
                // Checkout appears whenever check_out is present, whatever the status.
                if (order.check_out != null) holder.action("自助退房") { checkoutClick(order) }
            }
            else -> {
                // Only reached when charges_details was non-null in getItemCount, so forcing is
                // safe.
                val charge = order.charges_details!![position - 4]
                holder.bind(charge.title, charge.fee)
            }
        }
    }
}
