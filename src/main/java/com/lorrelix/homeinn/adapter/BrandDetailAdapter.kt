/*
 * Feeds a list whose row 0 is a brand introduction header holding a horizontally paged ViewPager,
 * and whose remaining rows each show one hotel. Positions are shifted by one: getCount adds the
 * header, and getItem and getView subtract one to index hotels. The header's pager is driven by
 * the inner InfoAdapter, which serves a fixed array of page views. Hotel rows read the user
 * coordinates and tagMode to build the distance text, and the hotel's enable flag and price to
 * choose the price text.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.HotelInfo
import com.lorrelix.homeinn.util.AppUtils

/**
 *  酒店品牌详情页面的适配器，显示品牌介绍和酒店列表
 */
class BrandDetailAdapter : BaseAdapter() {

    private lateinit var hotels: Array<HotelInfo>    /// 酒店列表
    private lateinit var inflater: LayoutInflater
    private lateinit var displayMetrics: DisplayMetrics
    private lateinit var infoAdapter: InfoAdapter   /// 品牌介绍的滚动视图的适配器
    private lateinit var context: Context           /// 上下文对象
    /**
     * Selects between two pairs of distance format strings in getView: true uses
     * hotel_distant_m_format and hotel_distant_km_format, false uses the tag variants.
     */
    private var tagMode: Boolean = false            /// 决定距离文本使用的格式
    /**
     * A value of -1.0 in either coordinate marks the location as unknown and skips the distance
     * calculation. The default 0.0 is not treated that way and is used as a real coordinate.
     */
    private var userLat: Double = 0.0
    private var userLng: Double = 0.0

    override fun getItem(position: Int): Any? {
        // Position 0 is the header, so position 1 maps to hotels[0]. With 3 hotels, position 4
        // gives index 3, which is outside 0..2, so null is returned, as it is for the header.
        if ((position - 1) in 0..(hotels.size - 1))
            return hotels[position - 1]
        return null
    }

    /**
     * The extra count is the header row, so an empty hotel array still yields one row.
     */
    override fun getCount(): Int = hotels.size + 1

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * convertView is ignored and every call inflates a new view, so header and hotel rows never
     * need to be told apart when views are reused.
     */
    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        val view: View
        if (position == 0) {
            view = inflater.inflate(R.layout.item_brand_desp, null, false)

            // The pager is 75% of the screen width, with its height at a 10:7 ratio to that width.
            // A 1080 px screen gives 810 wide and 810*10/7 = 1157 tall after integer division.
            val viewPagerWidth = (displayMetrics.widthPixels * 0.75f).toInt()
            val viewPagerHeight = viewPagerWidth * 10 / 7
            val vpLayoutParams = LinearLayout.LayoutParams(viewPagerWidth, viewPagerHeight)
            val pager = view.findViewById(R.id.view_pager) as ViewPager
            pager.setLayoutParams(vpLayoutParams)
            // The gap between pages is 5% of the screen width, which is 54 px on a 1080 px screen.
            pager.pageMargin = (displayMetrics.widthPixels * 0.05f).toInt()
            pager.adapter = infoAdapter

            // The tips line under the header is shown only when at least one hotel row follows it.
            if (hotels.size > 0)
                view.findViewById<View>(R.id.line_tips).visibility = View.VISIBLE
            else
                view.findViewById<View>(R.id.line_tips).visibility = View.GONE
        } else {
            view = inflater.inflate(R.layout.item_hotel, null, false)

            val info = hotels[position - 1]

            // Both branches set the background and all three price colours, so a row's look never
            // depends on an earlier state.
            if (!info.enable) {
                view.setBackgroundResource(R.drawable.layout_btn_gray_bg)
                (view.findViewById(R.id.price_start) as TextView).setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.gray_text_color, context.theme))
                (view.findViewById(R.id.price_end) as TextView).setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.gray_text_color, context.theme))
                (view.findViewById(R.id.text_hotel_price) as TextView).setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.gray_text_color, context.theme))
            } else {
                view.setBackgroundResource(R.drawable.layout_btn_bg)
                (view.findViewById(R.id.price_start) as TextView).setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.spec_text_normal_color, context.theme))
                (view.findViewById(R.id.price_end) as TextView).setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.spec_text_normal_color, context.theme))
                (view.findViewById(R.id.text_hotel_price) as TextView).setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.spec_text_normal_color, context.theme))
            }

            // Glide loads the photo asynchronously and shows the default hotel icon while loading
            // and when loading fails.
            Glide.with(context)
                    .load(info.photo)
                    .placeholder(R.drawable.default_hotel_icon)
                    .error(R.drawable.default_hotel_icon)
                    .into(view.findViewById(R.id.hotel_icon) as ImageView)

            if (info.new_hotel)
                view.findViewById<View>(R.id.new_hotel_icon).visibility = View.VISIBLE
            else
                view.findViewById<View>(R.id.new_hotel_icon).visibility = View.GONE

            // The container is cleared before labels are added, so it holds only this hotel's
            // tags. When there are no tags it is made INVISIBLE rather than GONE, so it keeps its
            // space in the layout.
            if (info.tags.size > 0) {
                view.findViewById<View>(R.id.hotel_special_icon_cnt).visibility = View.VISIBLE
                val scrollViewHotelLabels = view.findViewById(R.id.hotel_special_icon_cnt) as ViewGroup
                scrollViewHotelLabels.removeAllViews()
                for (label in info.tags) {
                    val iconView = inflater.inflate(R.layout.item_special_icon, null, false)
                    (iconView.findViewById(R.id.special_text) as TextView).text = label
                    scrollViewHotelLabels.addView(iconView)
                }
            } else {
                view.findViewById<View>(R.id.hotel_special_icon_cnt).visibility = View.INVISIBLE
            }

            (view.findViewById(R.id.text_hotel_name) as TextView).text = info.name
            (view.findViewById(R.id.text_hotel_address) as TextView).text = info.address

            val lat = info.lat
            val lng = info.lng
            // -1 stays in place when the location is unknown; it matches no range below, so the
            // distance text is blanked.
            var distance = -1.0f
            if (userLat != -1.0 && userLng != -1.0)
                distance = AppUtils.calculateDistance(userLat, userLng, lat, lng)

            // Under 1 km the distance is shown in whole metres, so 0.4567 becomes 456. Between 1
            // and 50 km it is shown with two decimals, so 12.345 becomes "12.35". Zero, negative
            // values, exactly 1.0, and 50 or more all fall through to an empty string.
            if (distance < 1.0f && distance > 0) {
                if (tagMode)
                    (view.findViewById(R.id.text_hotel_distance) as TextView).text = context.getString(R.string.hotel_distant_m_format, (distance * 1000).toInt().toString())
                else
                    (view.findViewById(R.id.text_hotel_distance) as TextView).text = context.getString(R.string.hotel_distant_tag_m_format, (distance * 1000).toInt().toString())
            } else if (distance > 1.0f && distance < 50.0f) {
                if (tagMode)
                    (view.findViewById(R.id.text_hotel_distance) as TextView).text = context.getString(R.string.hotel_distant_km_format, String.format("%.2f", distance))
                else
                    (view.findViewById(R.id.text_hotel_distance) as TextView).text = context.getString(R.string.hotel_distant_tag_km_format, String.format("%.2f", distance))
            } else {
                (view.findViewById(R.id.text_hotel_distance) as TextView).text = ""
            }

            // Order of checks: a disabled hotel shows the room-full label first. Otherwise a
            // negative price shows the no-content label. Only a non-negative price is shown,
            // together with its start and end labels.
            if (!info.enable) {
                view.findViewById<View>(R.id.price_start).visibility = View.GONE
                view.findViewById<View>(R.id.price_end).visibility = View.GONE
                (view.findViewById(R.id.text_hotel_price) as TextView).setText(R.string.label_room_full)
            } else if (info.price < 0) {
                view.findViewById<View>(R.id.price_start).visibility = View.GONE
                view.findViewById<View>(R.id.price_end).visibility = View.GONE
                (view.findViewById(R.id.text_hotel_price) as TextView).setText(R.string.label_no_content)
            } else {
                view.findViewById<View>(R.id.price_start).visibility = View.VISIBLE
                view.findViewById<View>(R.id.price_end).visibility = View.VISIBLE
                (view.findViewById(R.id.text_hotel_price) as TextView).text = info.price.toString()
            }

            // An average of exactly 0.0 is treated as having no score.
            if (info.sum_avg != 0.0f)
                (view.findViewById(R.id.text_hotel_score) as TextView).text = context.getString(R.string.score_format, info.sum_avg.toString())
            else
                (view.findViewById(R.id.text_hotel_score) as TextView).setText(R.string.label_no_content)

        }

        return view
    }

    /**
     * 给滚动视图提供数据的适配器
     */
    inner class InfoAdapter : PagerAdapter() {

        /**
         * Holds the pages in display order. getCount and instantiateItem dereference it with !!,
         * so it must be non-null before the pager queries this adapter.
         */
        private var pageViews: Array<View>? = null

        override fun getCount(): Int = pageViews!!.size

        /**
         * The page view itself is returned as the key object, which isViewFromObject then matches
         * by equality.
         */
        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            collection.addView(pageViews!![position])
            return pageViews!![position]
        }

        override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
            // Removes the same array entry that instantiateItem added for this position.
            collection.removeView(pageViews!![position])
        }

        override fun isViewFromObject(view: View, o: Any): Boolean {
            return view == o
        }

    }
}
