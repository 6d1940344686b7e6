/*
 * Keeps a growing coupon list plus one status label shared by every row.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.model.YXCoupon

/** The user's goods coupons, paged: setData replaces, addData appends; status is the list's state. */
class YxCouponAdapter(private val context: Context) : RecyclerView.Adapter<RowHolder>() {
    private val coupons = mutableListOf<YXCoupon>()
    private var status = ""

    /**
     * Clears the list and sets the status; the default empty status is dropped from the extra
     * text.
     */
    fun setData(coupons: Array<YXCoupon>?, status: String = "") {
        this.coupons.clear()
        this.status = status
        addData(coupons)
    }

    /**
     * Appends without changing the status, so later pages keep the label that setData set.
     */
    fun addData(coupons: Array<YXCoupon>?) {
        coupons?.let { this.coupons.addAll(it) }
        notifyDataSetChanged()
    }

    override fun getItemCount() = coupons.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val coupon = coupons[position]
        // An empty price hides the price line; the extra text joins status and end date with two
        // spaces, skipping empty parts.
        holder.bind(coupon.name, if (coupon.price.isEmpty()) null else "¥${coupon.price}",
                listOf(status, if (coupon.end_date.isEmpty()) "" else "有效期至 ${coupon.end_date}").filter { it.isNotEmpty() }.joinToString("  "))
    }
}
