/*
 * Builds the pay screen's rows from an order and the phone's secure element, and keeps the user's
 * choices of channel, wallet and instalment term. bind, setOrder and setSecureElement all rebuild
 * the channel list through build, which also clears a chosen channel that is no longer offered.
 * onBindViewHolder puts the header rows (order, wallet, promotion) in front of the channels. Taps
 * change payType, walletChecked or stage in place and redraw the whole list; only a channel tap
 * reports out, through payTypeChanged. The selected* getters read this state when the screen pays.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.ViewGroup
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.model.OrderInfo

/**
 * The pay screen's list: the order (amount still to pay), the wallet for group-pay orders, the
 * order's promotion, then the channels: 8193 Alipay, 8194 WeChat, 8195 wallet, 8196 UnionPay,
 * 8197 Alipay credit stay (orders that allow it), 8198 UnionPay cloud, 8199 the phone's secure
 * element (when one was found), 8200 Huabei in 3/6/12 instalments, 8201 Bank of Shanghai (the pay
 * sheet only; OrderPayActivity has no step for it). -1 means no channel chosen.
 */
class PayMethodAdapter(private val context: Context, private val metrics: DisplayMetrics, private val bankOfShanghai: Boolean = false) : RecyclerView.Adapter<RowHolder>() {

    /**
     * before_pay_notice defaults to empty, and build never sets it for any channel.
     */
    class PayMethod(val type: Int, val name: String, val before_pay_notice: String = "")

    class Stage(val term: String)

    private var order: OrderInfo? = null
    private var isNew = false
    private var seType: String? = null
    private var seName = ""
    /**
     * Stays -1 until a channel is tapped, and build puts it back to -1 when the chosen channel
     * drops out of the list.
     */
    private var payType = -1
    private var walletChecked = false
    /**
     * Kept when another channel is chosen, so choosing Huabei again shows the last term;
     * selectedInstallment hides it unless 8200 is chosen.
     */
    private var stage: Stage? = null
    private var methods = listOf<PayMethod>()

    private var payTypeChanged: (Int) -> Unit = {}
    private var orderClick: (OrderInfo) -> Unit = {}
    private var descClick: (String) -> Unit = {}
    private var explanation: (String, String) -> Unit = { _, _ -> }

    fun onPayTypeChanged(l: (Int) -> Unit) = apply { payTypeChanged = l }
    fun onOrderClick(l: (OrderInfo) -> Unit) = apply { orderClick = l }
    fun onDescClick(l: (String) -> Unit) = apply { descClick = l }
    /**
     * Sets the same descClick as onDescClick, so the wallet row's note goes to whichever of the
     * two was called last.
     */
    fun onWalletDesc(l: (String) -> Unit) = apply { descClick = l }
    fun onExplanation(l: (String, String) -> Unit) = apply { explanation = l }

    fun bind(order: OrderInfo, isNew: Boolean) {
        this.order = order
        this.isNew = isNew
        build()
    }

    fun setOrder(order: OrderInfo) = bind(order, false)

    fun setSecureElement(type: String?, seName: String?) {
        seType = type
        this.seName = seName ?: ""
        build()
    }

    fun setSeInfo(type: String?, seName: String?) = setSecureElement(type, seName)

    fun selectedPayType(): Int = payType
    fun getSelectedPayType(): Int = payType
    fun getSelectedType(): Int = payType
    fun selectedPayInfo(): PayMethod? = methods.find { it.type == payType }

    fun isWalletChecked(): Boolean = walletChecked
    fun isWalletSelected(): Boolean = walletChecked

    /** The wallet part of a group payment while the wallet is checked: its balance, at most the amount still to pay. */
    fun selectedAmount(): Int = if (walletChecked) minOf(DataManager(context).getUser()?.balance?.toInt() ?: 0, order?.pay_info?.pending_pay ?: 0) else 0
    fun walletPayAmount(): Int = selectedAmount()

    fun selectedInstallment(): Stage? = if (payType == 8200) stage else null
    fun selectedTerm(): Stage? = selectedInstallment()
    fun getSelectedStage(): Stage? = selectedInstallment()

    private fun build() {
        val order = order
        val list = mutableListOf(PayMethod(8193, "支付宝"), PayMethod(8194, "微信支付"))
        // Group-pay orders get the wallet as its own WALLET row instead, so 8195 is left out; with
        // no order it is listed.
        if (order?.pay_info?.is_group_pay != true) list.add(PayMethod(8195, "钱包支付"))
        list.add(PayMethod(8196, "银联支付"))
        if (order?.ali_credit == true) list.add(PayMethod(8197, "信用住"))
        list.add(PayMethod(8198, "云闪付"))
        // Listed only after setSecureElement gave a non-empty type; an empty name falls back to a
        // default label.
        if (!seType.isNullOrEmpty()) list.add(PayMethod(8199, seName.ifEmpty { "手机支付" }))
        list.add(PayMethod(8200, "花呗分期"))
        if (bankOfShanghai) list.add(PayMethod(8201, "上海银行"))
        methods = list
        // A selection survives only while its channel is still listed; if 8199 was chosen and the
        // secure element goes away, payType returns to -1 without calling payTypeChanged.
        if (methods.none { it.type == payType }) payType = -1
        notifyDataSetChanged()
    }

    /**
     * Header rows before the channels: the order, plus one for the wallet on group-pay orders and
     * one for a promotion. A group-pay order with a promotion gives 3, so the first channel sits
     * at position 3.
     */
    private fun heads(): Int = if (order == null) 0 else 1 + (if (order!!.pay_info.is_group_pay) 1 else 0) + (if (order!!.pay_promotion != null) 1 else 0)

    /**
     * No order means no rows, so onBindViewHolder's order!! is only reached after bind.
     */
    override fun getItemCount() = if (order == null) 0 else heads() + methods.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val order = order!!
        // Rebuilt on every bind in the same order that heads() counts. A position inside this list
        // takes a header row; any later position indexes methods by position - heads().
        val rows = mutableListOf<Any>(order)
        if (order.pay_info.is_group_pay) rows.add(WALLET)
        order.pay_promotion?.let { rows.add(it) }
        val row = rows.getOrNull(position) ?: methods[position - heads()]
        // On the order row, flag 4 shows the score in points in place of the pending amount.
        when (row) {
            is OrderInfo -> holder.bind(order.hotel_name, order.room_name,
                    if (order.flag == 4) "${order.score}积分" else "待支付 ¥${order.pay_info.pending_pay}").onClick { orderClick(order) }
            WALLET -> {
                holder.bind(if (walletChecked) "✓ 钱包支付" else "钱包支付",
                        if (walletChecked) "¥${selectedAmount()}" else null).onClick {
                    // The toggle only redraws and reports nothing, so the screen must read
                    // isWalletChecked and selectedAmount when it pays.
                    walletChecked = !walletChecked
                    notifyDataSetChanged()
                }
                holder.action("说明") { descClick("钱包余额可用于支付订单，不足部分请选择其他支付方式。") }
            }
            is OrderInfo.PayPromotion -> holder.bind(row.name, if (row.value > 0) "-¥${row.value}" else null)
                    .action("说明") { explanation(row.name, row.desc) }
            is PayMethod -> {
                val selected = row.type == payType
                holder.bind(if (selected) "✓ ${row.name}" else row.name).onClick { select(row.type) }
                // Term buttons appear only under the chosen Huabei row.
                if (row.type == 8200 && selected) {
                    arrayOf("3", "6", "12").forEach { term ->
                        holder.action(if (stage?.term == term) "✓${term}期" else "${term}期") {
                            // A new Stage replaces the old one, and the redraw moves the check
                            // mark.
                            stage = Stage(term)
                            notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

    private fun select(type: Int) {
        payType = type
        // Term 3 is the default the first time Huabei is picked. stage never goes back to null, so
        // selectedInstallment always has a term while 8200 is chosen.
        if (type == 8200 && stage == null) stage = Stage("3")
        notifyDataSetChanged()
        // The listener runs after the redraw, so selectedPayType already returns the new type
        // inside it.
        payTypeChanged(type)
    }

    companion object {
        /**
         * Marker for the wallet row, matched by identity in onBindViewHolder.
         */
        private val WALLET = Any()
    }
}
