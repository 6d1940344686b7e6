/*
 * Shows an array of Coupon rows: the name, prefixed with a check mark when sel is set, the actual
 * price, and an optional expiry line. A tap passes the coupon to the callback.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.model.Coupon

/** The coupons usable on one date of a booking; the chosen one is marked, a tap hands it on. */
class CouponAdapter(private val context: Context, private val type: Int, private val onCouponClick: (Coupon?) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    private var coupons = arrayOf<Coupon>()

    /**
     * Unlike the other setData methods, this one takes a non-null array, so there is no null
     * fallback.
     */
    fun setData(coupons: Array<Coupon>) {
        this.coupons = coupons
        notifyDataSetChanged()
    }

    override fun getItemCount() = coupons.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val coupon = coupons[position]
        holder.bind(if (coupon.sel) "✓ ${coupon.name}" else coupon.name, "¥${coupon.actual_price}",
                if (coupon.end_date.isEmpty()) null else "有效期至 ${coupon.end_date}").onClick { onCouponClick(coupon) }
    }
}
