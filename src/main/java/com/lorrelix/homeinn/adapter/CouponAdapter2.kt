/*
 * Lists Coupon2 items under one status label shared by every row. setData swaps the array and that
 * label together. A row tap starts CouponDetailActivity with the coupon under the extra
 * "coupon_item".
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.activity.CouponDetailActivity
import com.lorrelix.homeinn.model.Coupon2

/** The user's coupons with their state ("未使用", "已使用", "已过期"); a tap opens the coupon's detail. */
class CouponAdapter2(private val activity: Activity) : RecyclerView.Adapter<RowHolder>() {

    /**
     * Holds the default status label; Titles holds the other two, and setData accepts whichever
     * label the caller passes.
     */
    object Type {
        @JvmStatic fun listType(): String = "未使用"
    }

    object Titles {
        @JvmStatic fun title1(): String = "已使用"
        @JvmStatic fun title2(): String = "已过期"
    }

    private var coupons = arrayOf<Coupon2>()
    private var status = Type.listType()

    fun setData(coupons: Array<Coupon2>?, status: String) {
        this.coupons = coupons ?: arrayOf()
        this.status = status
        notifyDataSetChanged()
    }

    override fun getItemCount() = coupons.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val coupon = coupons[position]
        holder.bind(coupon.name, if (coupon.price.isEmpty()) null else "¥${coupon.price}",
                listOf(status, if (coupon.end_date.isEmpty()) "" else "有效期至 ${coupon.end_date}").filter { it.isNotEmpty() }.joinToString("  ")).onClick {
            activity.startActivity(Intent(activity, CouponDetailActivity::class.java).putExtra("coupon_item", coupon))
        }
    }
}
