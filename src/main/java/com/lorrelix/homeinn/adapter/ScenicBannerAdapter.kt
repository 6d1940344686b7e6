/*
 * Banner adapter that inflates image views and fills them with Glide. b(data) makes data.size + 2
 * views when data is not empty. a(view, position) loads c()[position] into a RoundImageView with
 * square corners, and falls back to a default icon. It skips binding while the Activity is null or
 * finishing, or when the position is outside c().
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.content.Context
import android.view.View
import com.bumptech.glide.Glide
import com.youth.banner.adapter.BannerAdapter
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.view.RoundImageView

class ScenicBannerAdapter(context: Context) : BannerAdapter(context) {
    override fun a(): Int {
        return c().size
    }

    override fun b(data:List<Any>?):List<View>{
        var ims: MutableList<View> = mutableListOf()
        if (data != null && data.size > 0){
            // With 3 entries this builds 5 views, while null or empty data gives an empty list.
            for (i in 0 until data.size + 2){
                ims.add(createItemView())
            }
        }
        return ims
    }

    override fun a(view: View?, position: Int) {
        // The cast lets isFinishing be checked before Glide starts a load on a closing Activity.
        val context: Activity? = b() as Activity?
        if (context == null || context.isFinishing || position < 0 || position >= c().size) {
            return
        }
        val item: RoundImageView? = view as RoundImageView?
        if (item != null) {
            // All four radii set to zero give square corners.
            item.setRadii(0f, 0f, 0f, 0f)
            Glide.with(context)
                    .load(c()[position])
                    .error(R.drawable.default_homeinns_icon)
                    .into(item)
        }
    }

    /**
     * Inflated with no parent and not attached; the root of item_top_ads must be a RoundImageView
     * for the cast in a(view, position) to bind it.
     */
    fun createItemView(): View{
        return d().inflate(R.layout.item_top_ads,null,false)
    }
}
