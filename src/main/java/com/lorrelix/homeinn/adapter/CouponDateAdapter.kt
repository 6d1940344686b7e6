/*
 * Displays the nights of a booking from a dates array plus three maps. setData keeps references to
 * the caller's maps without copying, so changes the caller makes later show on the next bind. Each
 * row finds the chosen coupon through selTickets and then couponItems. A tap sends all three maps
 * to CouponUseActivity and waits for a result.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.activity.CouponUseActivity
import com.lorrelix.homeinn.model.Coupon

/**
 * One row per night of a booking with the coupon chosen for it; a tap opens that night's coupon
 * list (request 120), as CouponSelActivity does for a single night.
 */
class CouponDateAdapter(private val activity: Activity) : RecyclerView.Adapter<RowHolder>() {
    private var dates = arrayOf<String>()
    /**
     * Maps each date to the ticket ids available that night; only the count is shown here.
     */
    private var dateTickets = HashMap<String, Array<String>>()
    private var couponItems = HashMap<String, Coupon>()
    /**
     * Maps each date to its chosen ticket id, which couponItems turns into a Coupon.
     */
    private var selTickets = HashMap<String, String>()

    fun setData(dates: Array<String>, dateTickets: HashMap<String, Array<String>>, couponItems: HashMap<String, Coupon>,
                selTickets: HashMap<String, String>, couponsByDate: HashMap<String, HashMap<String, Coupon>>) {
        this.dates = dates
        this.dateTickets = dateTickets
        this.couponItems = couponItems
        this.selTickets = selTickets
        notifyDataSetChanged()
    }

    override fun getItemCount() = dates.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val date = dates[position]
        // No selection, or an id missing from couponItems, both fall through to "未使用优惠券".
        val coupon = selTickets[date]?.let { couponItems[it] }
        holder.bind(date, coupon?.let { "${it.name}  -¥${it.actual_price}" } ?: "未使用优惠券",
                "${dateTickets[date]?.size ?: 0}张可用").onClick {
            val intent = Intent(activity, CouponUseActivity::class.java)
            intent.putExtra("time", date)
            val bundle = Bundle()
            bundle.putSerializable("date_ticket", dateTickets)
            bundle.putSerializable("coupon_item", couponItems)
            bundle.putSerializable("sel_ticket", selTickets)
            intent.putExtras(bundle)
            // The result comes back to the hosting activity under request code 120.
            activity.startActivityForResult(intent, 120)
        }
    }
}
