/*
 * Fills a bottom-sheet dialog that breaks down the price of an order or booking, built from
 * several kinds of order data. The constructor inflates one content view and keeps it in view.
 * Each public setter looks up widgets inside it, clears the charge_content list and refills it
 * with rows inflated from item layouts. It then sets the header total_price and toggles the
 * price_tags, score_tags and price_symbol markers. Callers construct the dialog, call the one
 * setter that matches their data, then show it; calling a setter again replaces the charge rows.
 * setOrder, setRoom and setRenewRoom also clear and rebuild pay_content, while the other setters
 * leave whatever it holds.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonArray
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.CarOrder
import com.lorrelix.homeinn.model.DailyPrices
import com.lorrelix.homeinn.model.GiftCardOrder
import com.lorrelix.homeinn.model.OrderInfo
import com.lorrelix.homeinn.model.ScenicOrder2
import com.lorrelix.homeinn.model.TuniuOrder2
import kotlin.math.roundToInt

/**
 * Takes a Context and a theme style that defaults to a bottom dialog style, and passes both to
 * HomeInnViewDialog; inflater and mContext, used by the setters, are not declared in this class.
 */
class PriceDetailDialog constructor(
        context: Context,
        theme: Int = R.style.AppDialog_tans_Bottom)
    : HomeInnViewDialog(context, theme) {
    /**
     * Root of the inflated dialog_order_price_detail layout; assigned once in init and searched by
     * id in every setter, so all setters share and overwrite the same widgets.
     */
    private val view: View

    /**
     * Applies the bottom style, then inflates the content with no parent and hands it to
     * setContentViews; view must be assigned here because it is a val with no initializer.
     */
    init {
        setBottomStyle()
        view = LayoutInflater.from(context).inflate(R.layout.dialog_order_price_detail, null, false)
        setContentViews(view)
        view.findViewById<View>(R.id.back_btn).setOnClickListener { dismiss() }
    }

    /**
     * Renders a generic OrderInfo: charges_details rows go into charge_content and non-zero
     * pay_info.detail rows go into pay_content, both with the per-row price and score tags hidden.
     * A null orderInfo returns without touching any view, so rows from an earlier call stay.
     */
    fun setOrder(orderInfo: OrderInfo?) {
        if (orderInfo != null) {
            val chargeContent = view.findViewById<LinearLayout>(R.id.charge_content)
            // Clearing first lets setOrder be called again with a new order without stacking rows.
            chargeContent.removeAllViews()
            val charges_details = orderInfo.charges_details
            // A null or empty charges_details list leaves charge_content empty after the clear
            // above.
            if (charges_details != null && charges_details.isNotEmpty()) {
                for (b in charges_details) {
                    val layout = inflater.inflate(R.layout.item_detail_price, chargeContent, false) as ViewGroup
                    layout.findViewById<TextView>(R.id.item_price_name).text = b.title
                    layout.findViewById<View>(R.id.score_tag).visibility = View.GONE
                    layout.findViewById<View>(R.id.price_tag).visibility = View.GONE

                    layout.findViewById<TextView>(R.id.item_price_price).text = b.fee
                    chargeContent.addView(layout)
                }
            }

            val payContent = view.findViewById<LinearLayout>(R.id.pay_content)
            payContent.removeAllViews()
            val details = orderInfo.pay_info.detail
            if (details != null && details.isNotEmpty()) {
                for (b in details) {
                    // Skips a detail row whose fee text equals exactly "0元"; any other text,
                    // including a zero written another way, still gets a row.
                    if (b.fee != "0元") {
                        val layout = inflater.inflate(R.layout.item_detail_price, payContent, false) as ViewGroup
                        layout.findViewById<TextView>(R.id.item_price_name).text = b.title
                        layout.findViewById<View>(R.id.score_tag).visibility = View.GONE
                        layout.findViewById<View>(R.id.price_tag).visibility = View.GONE
                        layout.findViewById<TextView>(R.id.item_price_price).text = b.fee
                        payContent.addView(layout)
                    }
                }
            }
            // A flag of 4 switches the header to points: score_tags is shown and total_price comes
            // from orderInfo.score. Any other flag shows price_tags and a computed total.
            if (orderInfo.flag == 4) {
                view.findViewById<View>(R.id.price_tags).visibility = View.GONE
                view.findViewById<View>(R.id.score_tags).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.total_price).text = orderInfo.score.toString()
            } else {
                view.findViewById<View>(R.id.score_tags).visibility = View.GONE
                view.findViewById<View>(R.id.price_tags).visibility = View.VISIBLE
                val payInfo = orderInfo.pay_info
                val totalPrice = view.findViewById<TextView>(R.id.total_price)
                // Header total is pending_pay + score + wallet + third_pay from pay_info; for
                // example 80, 20, 0 and 100 give 200.
                totalPrice.text = (payInfo.pending_pay + payInfo.score + payInfo.wallet + payInfo.third_pay).toString()
            }
        }
    }

    /**
     * Renders a TuniuOrder2 as payment_detail rows followed by insurances rows in one
     * charge_content list. Each row shows a name, an optional quantity and a price, with the
     * currency symbol visible.
     */
    fun setTuniuOrder(order: TuniuOrder2) {
        val chargeContent = view.findViewById<LinearLayout>(R.id.charge_content)
        chargeContent.removeAllViews()

        val details = order.payment_detail
        if (details != null && details.isNotEmpty()) {
            for (b in details) {
                val layout = inflater.inflate(R.layout.item_detail_price, chargeContent, false) as ViewGroup
                layout.findViewById<TextView>(R.id.item_price_name).text = b.name
                layout.findViewById<View>(R.id.score_tag).visibility = View.GONE
                layout.findViewById<View>(R.id.price_tag).visibility = View.GONE
                // A null or empty amount writes a single space; otherwise the text is " x " plus
                // the amount, so amount "2" shows " x 2". The !! runs only after isNullOrEmpty has
                // ruled out null.
                layout.findViewById<TextView>(R.id.item_amount).text = if (b.amount.isNullOrEmpty()) " " else " x " + b.amount!!
                layout.findViewById<View>(R.id.price_symbol).visibility = View.VISIBLE
                layout.findViewById<TextView>(R.id.item_price_price).text = b.price
                chargeContent.addView(layout)
            }
        }
        // Insurance rows use the same row layout and amount rule, and are appended after all
        // payment rows.
        val insurances = order.insurances
        if (insurances != null && insurances.isNotEmpty()) {
            for (insurance in insurances) {
                val layout = inflater.inflate(R.layout.item_detail_price, chargeContent, false) as ViewGroup
                layout.findViewById<TextView>(R.id.item_price_name).text = insurance.name
                layout.findViewById<View>(R.id.score_tag).visibility = View.GONE
                layout.findViewById<View>(R.id.price_tag).visibility = View.GONE
                layout.findViewById<View>(R.id.price_symbol).visibility = View.VISIBLE
                layout.findViewById<TextView>(R.id.item_amount).text = if (insurance.amount.isNullOrEmpty()) " " else " x " + insurance.amount!!
                layout.findViewById<TextView>(R.id.item_price_price).text = insurance.price
                chargeContent.addView(layout)
            }
        }
        // order.price is shown unchanged, and a null or empty price shows "0". Both header tags
        // are hidden and only price_symbol is shown.
        view.findViewById<TextView>(R.id.total_price).text = if (order.price.isNullOrEmpty()) "0" else order.price
        view.findViewById<View>(R.id.price_tags).visibility = View.GONE
        view.findViewById<View>(R.id.score_tags).visibility = View.GONE
        view.findViewById<View>(R.id.price_symbol).visibility = View.VISIBLE

    }

    /**
     * Renders a CarOrder from pay_infos; unlike the Tuniu and scenic rows, the quantity field is
     * hidden rather than filled.
     */
    fun setCarOrder(order: CarOrder) {
        val chargeContent = view.findViewById<LinearLayout>(R.id.charge_content)
        chargeContent.removeAllViews()
        val details = order.pay_infos
        if (details != null && details.isNotEmpty()) {
            for (b in details) {
                val layout = inflater.inflate(R.layout.item_detail_price, chargeContent, false) as ViewGroup
                layout.findViewById<TextView>(R.id.item_price_name).text = b.name
                layout.findViewById<View>(R.id.score_tag).visibility = View.GONE
                layout.findViewById<View>(R.id.price_tag).visibility = View.GONE
                layout.findViewById<View>(R.id.item_amount).visibility = View.GONE
                layout.findViewById<View>(R.id.price_symbol).visibility = View.VISIBLE
                layout.findViewById<TextView>(R.id.item_price_price).text = b.price
                chargeContent.addView(layout)
            }
        }
        // total_price falls back to "0" when null or empty, otherwise shows the string unchanged.
        view.findViewById<TextView>(R.id.total_price).text = if (order.total_price.isNullOrEmpty()) "0" else order.total_price
        view.findViewById<View>(R.id.price_tags).visibility = View.GONE
        view.findViewById<View>(R.id.score_tags).visibility = View.GONE
        view.findViewById<View>(R.id.price_symbol).visibility = View.VISIBLE

    }

    /**
     * Renders a ScenicOrder2 product list with item_scenic_detail_price rows, using the same
     * amount and total fallbacks as setTuniuOrder.
     */
    fun setScenicOrder(order: ScenicOrder2) {

        val chargeContent = view.findViewById<LinearLayout>(R.id.charge_content)
        chargeContent.removeAllViews()
        val products = order.products
        if (products != null && products.isNotEmpty()) {
            for (product in products) {
                val layout = inflater.inflate(R.layout.item_scenic_detail_price, null, false) as ViewGroup
                layout.findViewById<TextView>(R.id.item_price_name).text = product.name
                layout.findViewById<View>(R.id.score_tag).visibility = View.GONE
                layout.findViewById<View>(R.id.price_tag).visibility = View.GONE
                layout.findViewById<TextView>(R.id.item_amount).text = if (product.amount.isNullOrEmpty()) " " else " x " + product.amount!!
                layout.findViewById<View>(R.id.price_symbol).visibility = View.VISIBLE
                layout.findViewById<TextView>(R.id.item_price_price).text = product.price
                chargeContent.addView(layout)
            }
        }
        view.findViewById<TextView>(R.id.total_price).text = if (order.price.isNullOrEmpty()) "0" else order.price
        view.findViewById<View>(R.id.price_tags).visibility = View.GONE
        view.findViewById<View>(R.id.score_tags).visibility = View.GONE
        view.findViewById<View>(R.id.price_symbol).visibility = View.VISIBLE

    }

    /**
     * Renders a GiftCardOrder as a single item_gift_order_detail block; the header total comes
     * from total_amt rather than being computed here.
     */
    fun setGiftCardOrder(order: GiftCardOrder) {
        val chargeContent = view.findViewById<LinearLayout>(R.id.charge_content)
        val layout = inflater.inflate(R.layout.item_gift_order_detail, null, false) as ViewGroup
        chargeContent.removeAllViews()
        // An empty invoice string hides the invoice price part of the block; any non-empty invoice
        // keeps it.
        if (order.invoice.isEmpty()) {
            layout.findViewById<View>(R.id.invoice_price_layout).visibility = View.GONE
        }
        layout.findViewById<TextView>(R.id.express_fee_text).text = order.express_fee.toString()
        layout.findViewById<TextView>(R.id.gift_card_price).text = order.value.toString()
        layout.findViewById<TextView>(R.id.gift_card_amt).text = "X" + order.num + "张"
        // Only card_attr "V" writes the label_rujia_giftcard string; any other value leaves the
        // layout's own text.
        if (order.card_attr == "V") {
            layout.findViewById<TextView>(R.id.card_attr_text).text = mContext.getString(R.string.label_rujia_giftcard)
        }
        chargeContent.addView(layout)
        view.findViewById<View>(R.id.score_tags).visibility = View.GONE
        view.findViewById<View>(R.id.score_tags).visibility = View.GONE
        // price_tags is not touched by this method, so its visibility is whatever the previous
        // setter or the layout left.
        view.findViewById<TextView>(R.id.total_price).text = order.total_amt.toString()
    }

    /**
     * Builds the same gift card block from raw values and computes the total itself: num × value,
     * plus a fixed 10 when invoice is non-empty. For example, num 3 and value 100 give 300 without
     * an invoice and 310 with one. express_fee is only displayed and does not enter the total.
     */
    fun setGiftCardOrder(num: Int, value: Int, invoice: String, express_fee: Int) {
        val chargeContent = view.findViewById<LinearLayout>(R.id.charge_content)
        val layout = inflater.inflate(R.layout.item_gift_order_detail, null, false) as ViewGroup
        chargeContent.removeAllViews()
        if (invoice.isEmpty()) {
            layout.findViewById<View>(R.id.invoice_price_layout).visibility = View.GONE
            view.findViewById<TextView>(R.id.total_price).text = (num * value).toString()
        } else {
            view.findViewById<TextView>(R.id.total_price).text = (num * value + 10).toString()
        }

        layout.findViewById<TextView>(R.id.express_fee_text).text = express_fee.toString()
        layout.findViewById<TextView>(R.id.gift_card_price).text = value.toString()
        layout.findViewById<TextView>(R.id.gift_card_amt).text = "X" + num + "张"
        // The card attribute label is set unconditionally here, unlike the order-based overload,
        // which sets it only for "V".
        layout.findViewById<TextView>(R.id.card_attr_text).text = mContext.getString(R.string.label_rujia_giftcard)
        chargeContent.addView(layout)

        // Only score_tags is hidden; price_tags is left as it was.
        view.findViewById<View>(R.id.score_tags).visibility = View.GONE
    }

    /**
     * Renders a room paid with points: one row per night showing that night's score times
     * quantity, then the promo block with both of its parts hidden. The header total is the score
     * argument, not a sum of the rows.
     */
    fun setScoreRoom(prices: DailyPrices?, quantity: Int, score: Int) {
        val chargeContent = view.findViewById<LinearLayout>(R.id.charge_content)
        // The promo block is inflated before the list is cleared and is added only when prices is
        // not null, yet its two inner parts are hidden in either case.
        val layout = inflater.inflate(R.layout.item_promo_price, chargeContent, false) as ViewGroup
        chargeContent.removeAllViews()
        if (prices != null) {
            for (b in prices.info) {
                val priceLayout = inflater.inflate(R.layout.item_detail_price, chargeContent, false) as ViewGroup
                priceLayout.findViewById<TextView>(R.id.item_price_name).text = b.date
                priceLayout.findViewById<View>(R.id.price_tag).visibility = View.GONE
                priceLayout.findViewById<View>(R.id.score_tag).visibility = View.VISIBLE
                // Each night row shows b.score × quantity; for example, 1500 points for 2 rooms
                // shows 3000.
                priceLayout.findViewById<TextView>(R.id.item_price_price).text = (b.score * quantity).toString()
                priceLayout.findViewById<TextView>(R.id.item_room_num).text = mContext.getString(R.string.detail_room_num_format, quantity)
                chargeContent.addView(priceLayout)
            }
            chargeContent.addView(layout)
        }
        // Hides pay_content; the other setters clear and refill pay_content but none of them sets
        // its visibility back.
        view.findViewById<View>(R.id.pay_content).visibility = View.GONE
        layout.findViewById<View>(R.id.promo_price_layout).visibility = View.GONE
        layout.findViewById<View>(R.id.coupon_promo_layout).visibility = View.GONE
        view.findViewById<View>(R.id.price_tags).visibility = View.GONE
        view.findViewById<View>(R.id.score_tags).visibility = View.VISIBLE
        val totalPrice = view.findViewById<TextView>(R.id.total_price)
        totalPrice.text = score.toString()
    }

    /**
     * Renders a cash room booking. Charge rows come in this order: nightly prices (or one
     * placeholder row when there are no nights), member discount, coupon, insurance, activity
     * reduction, add-on products, the booking reduction rule, then scenic tickets. pay_content
     * gets an optional points row and the amount due, and the header shows total. The rows are not
     * summed here; total is taken from the caller, not derived from them.
     */
    fun setRoom(prices: DailyPrices?, quantity: Int,
                products: HashMap<DailyPrices.MallInfo, Int>, total: Int,
                couponDiscount: Int, registered: JsonArray = JsonArray(), pointsDeduction: Int = 0,
                insure: Boolean = false, memberDiscountName: String? = null,
                emptyRoomName: String? = "", emptyRoomPrice: String? = "") {

        val chargeContent = view.findViewById<LinearLayout>(R.id.charge_content)
        chargeContent.removeAllViews()
        // With null prices, only the scenic ticket and pay sections are built; everything that
        // depends on nightly data is skipped.
        if (prices != null) {
            var discount = 0
            for (b in prices.info) {
                val priceLayout = inflater.inflate(R.layout.item_detail_price, chargeContent, false) as ViewGroup
                priceLayout.findViewById<TextView>(R.id.item_price_name).text = b.date
                priceLayout.findViewById<View>(R.id.score_tag).visibility = View.GONE
                priceLayout.findViewById<View>(R.id.price_tag).visibility = View.VISIBLE
                // The member discount accumulates on every night, except when is_btg. A night adds
                // max(standard_price − price, 0) × quantity. For example, standard 300, price 260
                // and 2 rooms add 80, while a night priced above standard adds 0.
                if (!prices.is_btg) discount += Math.max(b.standard_price - b.price, 0) * quantity
                // is_btg rows show price × quantity plainly. Otherwise, a night whose
                // standard_price exceeds price shows the standard amount with item_room_std_price
                // visible, and the gap appears once in the member discount row. For example,
                // standard 300, price 260 and 2 rooms shows 600.
                if (prices.is_btg) {
                    priceLayout.findViewById<TextView>(R.id.item_price_price).text = (b.price * quantity).toString()
                } else {
                    if (b.standard_price > b.price) {
                        priceLayout.findViewById<View>(R.id.item_room_std_price).visibility = View.VISIBLE
                        priceLayout.findViewById<TextView>(R.id.item_price_price).text = (b.standard_price * quantity).toString()
                    } else {
                        priceLayout.findViewById<TextView>(R.id.item_price_price).text = (b.price * quantity).toString()
                    }
                }
                priceLayout.findViewById<TextView>(R.id.item_room_num).text = mContext.getString(R.string.detail_room_num_format, quantity)
                chargeContent.addView(priceLayout)
            }

            // The placeholder row appears only when info has no nights and emptyRoomName is
            // non-empty. emptyRoomPrice is shown unchanged, and a null value leaves the price text
            // empty.
            if (prices.info.isEmpty() && emptyRoomName != null && emptyRoomName.isNotEmpty()) {
                val priceLayout = inflater.inflate(R.layout.item_detail_price, chargeContent, false) as ViewGroup
                priceLayout.findViewById<TextView>(R.id.item_price_name).text = emptyRoomName
                priceLayout.findViewById<View>(R.id.item_room_std_price).visibility = View.GONE
                priceLayout.findViewById<View>(R.id.score_tag).visibility = View.GONE
                priceLayout.findViewById<View>(R.id.price_tag).visibility = View.VISIBLE
                priceLayout.findViewById<TextView>(R.id.item_price_price).text = emptyRoomPrice
                chargeContent.addView(priceLayout)
            }

            // The discount row uses memberDiscountName, or the built-in "会员折扣" label when that
            // name is null or empty, and shows the summed discount prefixed with "-".
            if (discount > 0) {
                val mZhekou = inflater.inflate(R.layout.item_detail_price, chargeContent, false) as ViewGroup
                mZhekou.findViewById<TextView>(R.id.item_price_name).text = if (memberDiscountName.isNullOrEmpty()) "会员折扣" else memberDiscountName
                mZhekou.findViewById<TextView>(R.id.item_price_price).text = "-" + discount
                mZhekou.findViewById<View>(R.id.score_tag).visibility = View.GONE
                mZhekou.findViewById<View>(R.id.price_tag).visibility = View.VISIBLE
                chargeContent.addView(mZhekou)
            }
            // The coupon row is shown only for a single room; with quantity 2 or more, a positive
            // couponDiscount produces no row.
            if (couponDiscount > 0 && quantity == 1) {
                val coupon = inflater.inflate(R.layout.item_detail_price, chargeContent, false) as ViewGroup
                coupon.findViewById<TextView>(R.id.item_price_name).text = "优惠券立减"
                coupon.findViewById<TextView>(R.id.item_price_price).text = "-" + couponDiscount
                coupon.findViewById<View>(R.id.score_tag).visibility = View.GONE
                coupon.findViewById<View>(R.id.price_tag).visibility = View.VISIBLE
                chargeContent.addView(coupon)
            }

            // mJianjia is rule.value for a category 1, type 5 rule and 0 otherwise; it is
            // subtracted from the first night's price before the insurance fee is computed. value
            // must be non-null for such a rule, or the !! throws.
            val rule = prices.reduce_rules
            val mJianjia = if (rule != null && rule.categroy == 1 && rule.type == 5) {
                rule.value!!
            } else {
                0
            }
            // Insurance needs a non-null insurance object whose can_insure is true, the caller's
            // insure flag, and at least one night, since the fee reads info[0].
            if (prices.insurance != null && prices.insurance?.can_insure!! && insure && prices.info.isNotEmpty()) {
                val insurance = inflater.inflate(R.layout.item_detail_price, chargeContent, false) as ViewGroup
                insurance.findViewById<TextView>(R.id.item_price_name).text = "取消险"
                // The fee is round((first night price − mJianjia) × quantity × insurance_rate);
                // for example, price 300, mJianjia 20, 2 rooms and rate 0.05 give round(28.0) =
                // 28. Only the first night is used, whatever the stay length.
                insurance.findViewById<TextView>(R.id.item_price_price).text = ((prices.info[0].price - mJianjia) * quantity * prices.insurance!!.insurance_rate).roundToInt().toString()
                insurance.findViewById<View>(R.id.score_tag).visibility = View.GONE
                insurance.findViewById<View>(R.id.price_tag).visibility = View.VISIBLE
                chargeContent.addView(insurance)
            }

            // The activity row needs a positive amount, and is dropped when a coupon is in use
            // unless can_coupon allows both.
            if (prices.activity != null && prices.activity!!.amount > 0) {
                if (prices.activity!!.can_coupon || couponDiscount <= 0) {
                    var amount = 0
                    // reduce_type "0" applies the amount once, "1" once per night and "2" once per
                    // night per room; any other value falls back to once. For example, amount 10
                    // with 3 nights and 2 rooms gives 10, 30 or 60.
                    when (prices.activity!!.reduce_type) {
                        "0" -> amount = prices.activity!!.amount
                        "1" -> amount = prices.activity!!.amount * prices.info.size
                        "2" -> amount = prices.activity!!.amount * prices.info.size * quantity
                        else -> amount = prices.activity!!.amount
                    }
                    val layout = inflater.inflate(R.layout.item_detail_price, chargeContent, false) as ViewGroup
                    layout.findViewById<TextView>(R.id.item_price_name).text = prices.activity!!.name
                    layout.findViewById<TextView>(R.id.item_price_price).text = "-" + amount
                    layout.findViewById<View>(R.id.score_tag).visibility = View.GONE
                    layout.findViewById<View>(R.id.price_tag).visibility = View.VISIBLE
                    chargeContent.addView(layout)
                }
            }

            // A non-empty products map always adds the container, even if every count is 0 and no
            // item rows end up inside it.
            if (products.size > 0) {
                val main = inflater.inflate(R.layout.item_product_container, chargeContent, false)
                // HashMap key order is not defined, so product rows may appear in any order;
                // lookups by mall rely on MallInfo's equals and hashCode.
                for (mall in products.keys) {
                    if (products[mall]!! > 0) {
                        val item = inflater.inflate(R.layout.item_product_detail, main.findViewById(R.id.product_container), false) as ViewGroup
                        item.findViewById<TextView>(R.id.product_name_text).text = mall.name
                        item.findViewById<TextView>(R.id.product_tag_text).text = mContext.getString(R.string.coupon_format, "${products[mall]}")
                        // The row price is unit price times count; for example, 25 × 3 shows 75.
                        item.findViewById<TextView>(R.id.product_price_text).text = "${mall.price * products[mall]!!}"
                        main.findViewById<ViewGroup>(R.id.product_container).addView(item)
                    }
                }
                chargeContent.addView(main)
            }

            // The reduction row repeats the category 1, type 5 test used for mJianjia and shows
            // quantity × nights × value; for example, 2 rooms, 3 nights and value 20 show -120.
            if (prices.reduce_rules != null) {
                if (prices.reduce_rules!!.categroy == 1 && prices.reduce_rules!!.type == 5) {
                    val juanJiangjia = inflater.inflate(R.layout.item_detail_price, chargeContent, false) as ViewGroup
                    juanJiangjia.findViewById<TextView>(R.id.item_price_name).text = "预订立减活动"
                    juanJiangjia.findViewById<TextView>(R.id.item_price_price).text = "-" + quantity * prices.info.size * prices.reduce_rules!!.value!!
                    juanJiangjia.findViewById<View>(R.id.score_tag).visibility = View.GONE
                    juanJiangjia.findViewById<View>(R.id.price_tag).visibility = View.VISIBLE
                    chargeContent.addView(juanJiangjia)
                }
            }
        }

        // The scenic ticket row is built even when prices is null. registered must hold objects
        // whose goods array entries carry numeric amount and price; a missing key makes get return
        // null, and the chained call then throws.
        if (registered.size() != 0) {
            var price = 0.0
            var amount = 0
            for (item in registered) {
                val goods = item.asJsonObject.get("goods").asJsonArray
                for (good in goods) {
                    amount += good.asJsonObject.get("amount").asInt
                    // Sums amount, and price × amount, over every good in all registered entries;
                    // goods of 2 at 50.0 and 1 at 80.0 give 3 tickets and 180.0, shown with
                    // Double's toString.
                    price += good.asJsonObject.get("price").asDouble * good.asJsonObject.get("amount").asInt
                }
            }
            val layout = inflater.inflate(R.layout.item_detail_price, chargeContent, false) as ViewGroup
            layout.findViewById<TextView>(R.id.item_price_name).text = "景点门票 x $amount" + "张"
            layout.findViewById<TextView>(R.id.item_price_price).text = price.toString()
            layout.findViewById<View>(R.id.score_tag).visibility = View.GONE
            layout.findViewById<View>(R.id.price_tag).visibility = View.VISIBLE
            chargeContent.addView(layout)
        }

        val payContent = view.findViewById<LinearLayout>(R.id.pay_content)
        payContent.removeAllViews()

        // The points row appears only for a positive pointsDeduction.
        if (pointsDeduction > 0) {
            val layout = inflater.inflate(R.layout.item_detail_price, payContent, false) as ViewGroup
            layout.findViewById<TextView>(R.id.item_price_name).text = "积分抵扣"
            layout.findViewById<TextView>(R.id.item_price_price).text = "-$pointsDeduction"
            layout.findViewById<View>(R.id.score_tag).visibility = View.GONE
            layout.findViewById<View>(R.id.price_tag).visibility = View.VISIBLE
            payContent.addView(layout)
        }
        val layout2 = inflater.inflate(R.layout.item_detail_price, payContent, false) as ViewGroup
        layout2.findViewById<TextView>(R.id.item_price_name).text = mContext.getString(R.string.label_need_pay_price)
        // The amount due is total minus pointsDeduction, while the header below shows total
        // itself; total 500 with 50 points deducted shows 450 here and 500 at the top.
        layout2.findViewById<TextView>(R.id.item_price_price).text = (total - pointsDeduction).toString()
        layout2.findViewById<View>(R.id.score_tag).visibility = View.GONE
        layout2.findViewById<View>(R.id.price_tag).visibility = View.VISIBLE
        payContent.addView(layout2)

        view.findViewById<View>(R.id.score_tags).visibility = View.GONE
        view.findViewById<View>(R.id.price_tags).visibility = View.VISIBLE
        val totalPrice = view.findViewById<TextView>(R.id.total_price)
        totalPrice.text = total.toString()
    }

    /**
     * Renders a room renewal with the same nightly, member discount, coupon, activity and
     * reduction-rule rows as setRoom, but without the empty-room placeholder, insurance, products,
     * tickets or points. The amount due and the header both show total.
     */
    fun setRenewRoom(prices: DailyPrices?, quantity: Int, total: Int, couponDiscount: Int, memberDiscountName: String? = null) {

        val chargeContent = view.findViewById<LinearLayout>(R.id.charge_content)
        chargeContent.removeAllViews()
        if (prices != null) {
            var discount = 0
            for (b in prices.info) {
                val priceLayout = inflater.inflate(R.layout.item_detail_price, chargeContent, false) as ViewGroup
                priceLayout.findViewById<TextView>(R.id.item_price_name).text = b.date
                priceLayout.findViewById<View>(R.id.score_tag).visibility = View.GONE
                priceLayout.findViewById<View>(R.id.price_tag).visibility = View.VISIBLE
                // Same per-night member discount rule as in setRoom: only non-is_btg stays add to
                // it, and only for nights priced below standard.
                if (!prices.is_btg) discount += Math.max(b.standard_price - b.price, 0) * quantity
                if (prices.is_btg) {
                    priceLayout.findViewById<TextView>(R.id.item_price_price).text = (b.price * quantity).toString()
                } else {
                    if (b.standard_price > b.price) {
                        priceLayout.findViewById<View>(R.id.item_room_std_price).visibility = View.VISIBLE
                        priceLayout.findViewById<TextView>(R.id.item_price_price).text = (b.standard_price * quantity).toString()
                    } else {
                        priceLayout.findViewById<TextView>(R.id.item_price_price).text = (b.price * quantity).toString()
                    }
                }
                priceLayout.findViewById<TextView>(R.id.item_room_num).text = mContext.getString(R.string.detail_room_num_format, quantity)
                chargeContent.addView(priceLayout)
            }

            if (discount > 0) {
                val mZhekou = inflater.inflate(R.layout.item_detail_price, chargeContent, false) as ViewGroup
                mZhekou.findViewById<TextView>(R.id.item_price_name).text = if (memberDiscountName.isNullOrEmpty()) "会员折扣" else memberDiscountName
                mZhekou.findViewById<TextView>(R.id.item_price_price).text = "-" + discount
                mZhekou.findViewById<View>(R.id.score_tag).visibility = View.GONE
                mZhekou.findViewById<View>(R.id.price_tag).visibility = View.VISIBLE
                chargeContent.addView(mZhekou)
            }
            // As in setRoom, the coupon row appears only for a single room.
            if (couponDiscount > 0 && quantity == 1) {
                val coupon = inflater.inflate(R.layout.item_detail_price, chargeContent, false) as ViewGroup
                coupon.findViewById<TextView>(R.id.item_price_name).text = "优惠券立减"
                coupon.findViewById<TextView>(R.id.item_price_price).text = "-" + couponDiscount
                coupon.findViewById<View>(R.id.score_tag).visibility = View.GONE
                coupon.findViewById<View>(R.id.price_tag).visibility = View.VISIBLE
                chargeContent.addView(coupon)
            }

            val rule = prices.reduce_rules
            val mJianjia = if (rule != null && rule.categroy == 1 && rule.type == 5) {
                rule.value!!
            } else {
                0
            }

            // The activity amount follows the same reduce_type multipliers as setRoom, and is
            // shown under the same coupon condition.
            if (prices.activity != null && prices.activity!!.amount > 0) {
                if (prices.activity!!.can_coupon || couponDiscount <= 0) {
                    var amount = 0
                    when (prices.activity!!.reduce_type) {
                        "0" -> amount = prices.activity!!.amount
                        "1" -> amount = prices.activity!!.amount * prices.info.size
                        "2" -> amount = prices.activity!!.amount * prices.info.size * quantity
                        else -> amount = prices.activity!!.amount
                    }
                    val layout = inflater.inflate(R.layout.item_detail_price, chargeContent, false) as ViewGroup
                    layout.findViewById<TextView>(R.id.item_price_name).text = prices.activity!!.name
                    layout.findViewById<TextView>(R.id.item_price_price).text = "-" + amount
                    layout.findViewById<View>(R.id.score_tag).visibility = View.GONE
                    layout.findViewById<View>(R.id.price_tag).visibility = View.VISIBLE
                    chargeContent.addView(layout)
                }
            }

            // Shows -(quantity × nights × value) for a category 1, type 5 rule, as in setRoom.
            if (prices.reduce_rules != null) {
                if (prices.reduce_rules!!.categroy == 1 && prices.reduce_rules!!.type == 5) {
                    val juanJiangjia = inflater.inflate(R.layout.item_detail_price, chargeContent, false) as ViewGroup
                    juanJiangjia.findViewById<TextView>(R.id.item_price_name).text = "预订立减活动"
                    juanJiangjia.findViewById<TextView>(R.id.item_price_price).text = "-" + quantity * prices.info.size * prices.reduce_rules!!.value!!
                    juanJiangjia.findViewById<View>(R.id.score_tag).visibility = View.GONE
                    juanJiangjia.findViewById<View>(R.id.price_tag).visibility = View.VISIBLE
                    chargeContent.addView(juanJiangjia)
                }
            }
        }

        val payContent = view.findViewById<LinearLayout>(R.id.pay_content)
        payContent.removeAllViews()
        val layout2 = inflater.inflate(R.layout.item_detail_price, payContent, false) as ViewGroup
        layout2.findViewById<TextView>(R.id.item_price_name).text = mContext.getString(R.string.label_need_pay_price)
        // There is no points deduction in this method, so the amount due equals total.
        layout2.findViewById<TextView>(R.id.item_price_price).text = total.toString()
        layout2.findViewById<View>(R.id.score_tag).visibility = View.GONE
        layout2.findViewById<View>(R.id.price_tag).visibility = View.VISIBLE
        payContent.addView(layout2)

        view.findViewById<View>(R.id.score_tags).visibility = View.GONE
        view.findViewById<View>(R.id.price_tags).visibility = View.VISIBLE
        val totalPrice = view.findViewById<TextView>(R.id.total_price)
        totalPrice.text = total.toString()
    }



}
