/*
 * Shows a dialog of horizontally paged cards, one per HomeItem, each with weather, hotel name,
 * address, order status, a grid of services and action buttons. setData stores the array that
 * decides whether the side arrows show, and the card adapter reads that array when each card is
 * bound. Each card builds its own nested service adapter from that item's services. Tapping the
 * phone, address, detail button or an enabled service logs an analytics event and then leaves for
 * a dialer, map, order detail or routed URL; all but the dialer also dismiss the dialog.
 */
package com.lorrelix.homeinn.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.UrlRouter
import com.lorrelix.homeinn.activity.MapActivity
import com.lorrelix.homeinn.activity.OrderDetailActivity
import com.lorrelix.homeinn.drawable.DotIndicatorDrawable
import com.lorrelix.homeinn.model.HomeItem
import com.lorrelix.homeinn.view.PagerSnapper

/**
 * The context must be an Activity, because init casts it to read the display metrics; any other
 * Context throws ClassCastException. itemClick is not read anywhere in this class.
 */
class OrderStatusDialog(
    context: Context,
    theme: Int = R.style.AppDialog_Trans,
    private val itemClick: (item: HomeItem) -> Unit = {},
) : HomeInnViewDialog(context, theme) {


    // Filled once in init and used later to turn dp values into pixels for the dot indicator.
    private var displayMetrics = DisplayMetrics()

    // Shared by setData, the card adapter's item count and every card's dot indicator; null and
    // empty both give zero cards.
    private var mData: Array<HomeItem>? = arrayOf()
    private val view = inflater.inflate(R.layout.dialog_order_status, null, false)
    private val mAdapter = OrderStatusDialogAdapter()
    private var mRv: RecyclerView? = null

    init {
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        setContentViews(view)
        view.findViewById<View>(R.id.order_status_close).setOnClickListener { dismiss() }
        mRv = view.findViewById(R.id.rv_orders_status_dialog)

        // The layout manager and adapter are set before the snapper is attached, so it attaches to
        // a list that is already set up to scroll horizontally.
        val pagerSnapper = PagerSnapper()
        mRv?.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL,false)
        mRv?.adapter = mAdapter
        mRv?.let {
            pagerSnapper.attachToRecyclerView(it)
            pagerSnapper.start()
        }

    }

    fun setData(data: Array<HomeItem>?) {
        mData = data
        // Elvis binds tighter than the comparison, so this reads (size or 0) > 1: null, empty or
        // one item hides both arrows, and two or more show them.
        if (mData?.size ?: 0 > 1) {
            view.findViewById<View>(R.id.img_home_orders_status_dialog_right).apply { visibility = View.VISIBLE }
            view.findViewById<View>(R.id.img_home_orders_status_dialog_left).apply { visibility = View.VISIBLE }
        } else {
            view.findViewById<View>(R.id.img_home_orders_status_dialog_right).apply { visibility = View.GONE }
            view.findViewById<View>(R.id.img_home_orders_status_dialog_left).apply { visibility = View.GONE }
        }
    }

    inner class OrderStatusDialogAdapter :
        RecyclerView.Adapter<OrderStatusDialogAdapter.Holder>() {

        /**
         * Inflated with no parent, so layout params on the item layout's root are not applied by
         * this call.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {

            val view = layoutInflater.inflate(R.layout.item_order_status_show, null)
            return Holder(view)
        }

        override fun getItemCount(): Int {
            return mData?.size ?: 0
        }

        /**
         * position indexes straight into mData, so the array must still hold at least
         * getItemCount() items when a bind happens.
         */
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val data = mData
            if (data != null) {
                val s = data.get(position)
                if (s != null) {
                    holder.bind(s, position)
                }
            }
        }

        /**
         * Views are looked up again on every bind instead of being cached, and click listeners are
         * replaced each time, so a recycled card always acts on the item it is currently showing.
         */
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            fun bind(s: HomeItem, position: Int) {
                itemView.findViewById<TextView>(R.id.order_status_weather)
                    .apply { this.text = s.weather }
                itemView.findViewById<TextView>(R.id.order_status_dialog_hotel_name)
                    .apply { this.text = s.hotel_name }
                itemView.findViewById<ImageView>(R.id.order_status_dialog_hotel_call)
                    .apply {
                        setOnClickListener {
                            Analytics.EventLogger.log(
                                "home_travel_dialog",
                                mapOf("event_name" to "电话")
                            )
                            // Opens the dialer with the number filled in but does not place the
                            // call, and the dialog stays open.
                            this@OrderStatusDialog.context.startActivity(
                                Intent(
                                    Intent.ACTION_DIAL,
                                    Uri.parse("tel:${s.tel}")
                                )
                            )
                        }
                    }
                itemView.findViewById<TextView>(R.id.order_status_dialog_hotel_address)
                    .apply { this.text = s.address }
                // The map screen gets the hotel's coordinates, name and address as extras, and the
                // dialog closes once the activity has been started.
                itemView.findViewById<TextView>(R.id.order_status_dialog_hotel_address)
                    .setOnClickListener {
                        Analytics.EventLogger.log(
                            "home_travel_dialog",
                            mapOf("event_name" to "地图")
                        )
                        context.startActivity(
                            Intent(
                                context,
                                MapActivity::class.java
                            ).putExtra("lat", s.lat).putExtra("lng", s.lng)
                                .putExtra("hotel_name", s.hotel_name)
                                .putExtra("hotel_address", s.address)
                        )
                        dismiss()
                    }
                itemView.findViewById<TextView>(R.id.txt_order_status_dialog_status).apply {
                    // Only "I" and "O" get their own labels; W, R, P, B and any other code,
                    // including unknown ones, all show the same label as W.
                    text = when (s.order_status) {
                        "W" -> "等待入住"
                        "R" -> "等待入住"
                        "I" -> "已入住"
                        "P" -> "等待入住"
                        "O" -> "已离店"
                        "B" -> "等待入住"
                        else -> "等待入住"
                    }
                }

                itemView.findViewById<RecyclerView>(R.id.order_status_dialog_hotel_service)
                    .apply {
                        // A new four-column grid and a new adapter are set on every bind, so a
                        // recycled card never keeps the previous item's services.
                        layoutManager = GridLayoutManager(context, 4)
                        adapter = OrderStatusServiceAdapter().apply {
                            setData(s.index_services)
                        }
                    }
                val builder = SpannableStringBuilder("查看订单详情")
                // contains does a substring test on the status string, so "R" adds the suffix and
                // "I" does not. The span runs from the suffix's start to the end of the text, so
                // only the suffix is drawn at 70% size.
                if ("RWBP".contains(s.order_status)) {
                    builder.append("(待支付)")
                    builder.setSpan(
                        RelativeSizeSpan(0.7f),
                        builder.indexOf("(待支付)"),
                        builder.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

                itemView.findViewById<Button>(R.id.order_status_dialog_hotel_detail)
                    .apply { this.text = builder }
                // Opens order detail for this item's order_code and then closes the dialog.
                itemView.findViewById<Button>(R.id.order_status_dialog_hotel_detail)
                    .setOnClickListener {
                        Analytics.EventLogger.log(
                            "home_travel_dialog",
                            mapOf("event_name" to "地图")
                        )
                        context.startActivity(
                            Intent(
                                context,
                                OrderDetailActivity::class.java
                            ).putExtra("order_code", s.order_code)
                        )
                        dismiss()
                    }

                //根据数量设置index
                itemView.findViewById<ImageView>(R.id.img_order_status_dialog_dot).apply {
                    // INVISIBLE keeps the dot view's space, so a single card has the same height
                    // as a card in a longer list.
                    val visible = if ((mData?.size ?: 0) > 1) View.VISIBLE else View.INVISIBLE
                    visibility = visible

                }
                // The indicator is only built when there is more than one card, so a lone card
                // keeps whatever drawable the layout gives it.
                if ((mData?.size ?: 0) > 1) {
                    val g1 = DotIndicatorDrawable()
                    val resources = context.resources
                    g1.setColors(
                        ResourcesCompat.getColor(
                            resources,
                            R.color.v8_font_black_20,
                            context.theme
                        ),
                        ResourcesCompat.getColor(
                            resources,
                            R.color.v8_font_black_10,
                            context.theme
                        ),
                        ResourcesCompat.getColor(
                            resources,
                            R.color.v8_secondary_red,
                            context.theme
                        )
                    )
                    g1.style = 8193
                    // applyDimension multiplies dp by the display density and toInt truncates; at
                    // density 2.0, 6 dp becomes 12 px and the 12 dp spacing and padding become 24
                    // px.
                    g1.dotSize = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        6F,
                        displayMetrics
                    ).toInt()
                    g1.dotSpacing = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        12F,
                        displayMetrics
                    ).toInt()
                    g1.selectedIndex = 0
                    g1.setPadding(
                        0, 0, 0,
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            12F,
                            displayMetrics
                        ).toInt()
                    )
                    // One dot per item in the dialog's array, and position is passed to setOffset
                    // so each card draws its own place among the dots.
                    g1.count = mData?.size ?: 0
                    g1.setOffset(0.0, position)
                    itemView.findViewById<ImageView>(R.id.img_order_status_dialog_dot)
                        .setImageDrawable(g1)
                    // Requests a redraw after the new drawable is set.
                    itemView.findViewById<ImageView>(R.id.img_order_status_dialog_dot).postInvalidate()
                }

            }
        }
    }

    inner class OrderStatusServiceAdapter :
        RecyclerView.Adapter<OrderStatusServiceAdapter.Holder>() {
        /**
         * This field shadows the dialog's mData, so inside this adapter mData always means this
         * card's services.
         */
        private var mData: Array<HomeItem.ServiceItem>? = arrayOf()

        /**
         * Only stores the array; it is called right after the adapter is created and before it is
         * attached to the grid.
         */
        fun setData(data: Array<HomeItem.ServiceItem>?) {
            mData = data
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = layoutInflater.inflate(R.layout.item_order_status_service, null)
            return Holder(view)
        }

        override fun getItemCount(): Int {
            return mData?.size ?: 0
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val data = mData
            if (data != null) {
                val s = data.get(position)
                if (s != null) {
                    holder.bind(s)
                }
            }
        }

        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            fun bind(s: HomeItem.ServiceItem) {
                itemView.findViewById<TextView>(R.id.txt_order_status_service_name).apply {
                    this.text = s.name
                    // Enabled services use the main text color and disabled ones the other color,
                    // so the grey state matches the click guard below.
                    this.setTextColor(
                        ResourcesCompat.getColor(
                            this@OrderStatusDialog.context.resources, if (s.enable) R.color.v8_main_black else R.color.v8_font_black_60, this@OrderStatusDialog.context.theme
                        )
                    )
                }
                // Glide loads the icon into the view and ties the request to the dialog's context.
                Glide.with(context).load(s.icon)
                    .into(itemView.findViewById<ImageView>(R.id.img_order_status_service_icon))
                itemView.setOnClickListener {
                    // Taps on disabled services do nothing: no event is logged, no URL is opened
                    // and the dialog stays open.
                    if (s.enable) {
                        Analytics.EventLogger.log(
                            "home_travel_dialog_service", mapOf(
                                "event_name" to s.name
                            )
                        )
                        // Routing goes through UrlRouter with the item's android_url, and the
                        // dialog closes after the call returns.
                        UrlRouter.openUrl(context, s.android_url)
                        dismiss()
                    }
                }

            }
        }
    }
}
