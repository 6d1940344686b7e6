/*
 * Shows a four-page onboarding carousel, each page with a foreground image, a background image, a
 * bold title and a description. The pager adapter builds page views from parallel arrays indexed
 * by page position, and the title and description arrays are loaded in onCreate before the adapter
 * is set. A dot indicator drawable, used as the bottom bar's background, follows the scroll
 * position; on the last page it is removed and a start button is shown instead. The button opens
 * MainActivity, passing extras on when this screen was started from a push, and then closes this
 * screen.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.drawable.DotIndicatorDrawable

/**
 * 引导页
 *
 */
class StartShowActivity : BaseActivity() {

    /**
     * Filled from the default display in onCreate and used only to turn dp values into pixels.
     */
    private lateinit var displayMetrics: DisplayMetrics
    /**
     * Read by page position in createItemView, so both string arrays need at least as many entries
     * as photos, or an index error is thrown.
     */
    private lateinit var desps: Array<String>
    private lateinit var titles: Array<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_show)
        displayMetrics = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val viewPager = findViewById<View>(R.id.show_pager) as ViewPager
        // The length of photos (4) sets both the adapter's page count and the dot count; the
        // background array is indexed by the same positions.
        val photos = intArrayOf(R.drawable.landing_1, R.drawable.landing_2, R.drawable.landing_3, R.drawable.landing_4)
        this.desps = resources.getStringArray(R.array.start_desps)
        this.titles = resources.getStringArray(R.array.start_titles)
        viewPager.adapter = PhotoPagerAdapter(photos, intArrayOf(R.drawable.landing_1_bg, R.drawable.landing_2_bg, R.drawable.landing_3_bg, R.drawable.landing_4_bg))
        val dotIndicatorDrawable = DotIndicatorDrawable()
        // dp becomes pixels through the display density: at density 2.0, 35dp gives a 70 px bottom
        // margin, and 5dp gives 10 px dots and spacing; toInt drops any fraction.
        dotIndicatorDrawable.setMargins(0, 0, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35f, displayMetrics).toInt())
        dotIndicatorDrawable.setDotSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, displayMetrics).toInt())
        dotIndicatorDrawable.setDotSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, displayMetrics).toInt())
        dotIndicatorDrawable.setFlags(8193)
        dotIndicatorDrawable.setSelection(0)
        dotIndicatorDrawable.setCount(photos.size)
        val showBottom = findViewById<View>(R.id.show_bottom) as LinearLayout
        showBottom.background = dotIndicatorDrawable
        // Clearing first leaves this listener as the only one driving the indicator and the
        // button.
        viewPager.clearOnPageChangeListeners()
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // position is the left page shown during a scroll: swiping from page 3 to page 4
                // keeps position at 2 while the offset climbs toward 1, so the button appears only
                // once page 4 (index 3) is reached.
                if (position == photos.size - 1) {
                    (findViewById<View>(R.id.show_bottom) as LinearLayout).background = null
                    (findViewById<View>(R.id.start_use_btn) as Button).visibility = View.VISIBLE
                } else {
                    (findViewById<View>(R.id.start_use_btn) as Button).visibility = View.GONE
                    (findViewById<View>(R.id.show_bottom) as LinearLayout).background = dotIndicatorDrawable
                }
                // Runs on every scroll callback, so the dots follow the finger; it still runs on
                // the last page, where the drawable is not attached.
                dotIndicatorDrawable.setScrollOffset(-positionOffset.toDouble(), position)
            }

            override fun onPageSelected(position: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        (findViewById<View>(R.id.start_use_btn) as Button).setOnClickListener { v ->
            val intent = Intent(this@StartShowActivity, MainActivity::class.java)
            // All extras are copied only when the launch intent has from_push, so MainActivity
            // receives the push data.
            if (this@StartShowActivity.intent.hasExtra("from_push")) {
                intent.putExtras(this@StartShowActivity.intent)
            }
            startActivity(intent)
            // Finishing removes onboarding from the back stack, so Back from the main screen does
            // not return here.
            finish()
        }
    }

    /**
     * Inner, so it can reach titles, desps, the Glide context and isFinishing of the activity.
     */
    private inner class PhotoPagerAdapter(private val photos: IntArray, private val bgList: IntArray) : PagerAdapter() {
        private val inflater: LayoutInflater

        init {
            inflater = LayoutInflater.from(this@StartShowActivity)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            return createItemView(container, position)
        }

        override fun getCount(): Int {
            return photos.size
        }

        fun createItemView(container: ViewGroup, position: Int): View {
            val photoView = inflater.inflate(R.layout.item_start_show, container, false)
            val startBgView = photoView.findViewById<View>(R.id.start_bg)
            val imageView = photoView.findViewById<View>(R.id.gif_view)
            // Skips image loads once the activity is finishing; text is still set and the view is
            // still added.
            if (!isFinishing()) {
                Glide.with(this@StartShowActivity).load(photos[position]).into(imageView as ImageView)
                Glide.with(this@StartShowActivity).load(bgList[position]).into(startBgView as ImageView)
            }
            (photoView.findViewById<View>(R.id.start_title) as TextView).text = makeBoldText(titles[position], position)
            (photoView.findViewById<View>(R.id.start_dsp) as TextView).text = desps[position]
            // The page view is attached here and returned as the adapter's key object;
            // isViewFromObject matches by identity and destroyItem removes that same view.
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            return photoView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }
    }

    /**
     * All three branches apply the same bold span over the whole title, so every page title ends
     * up fully bold whatever the position.
     */
    private fun makeBoldText(title: String, position: Int): Spanned {
        val builder = SpannableString(title)
        when (position) {
            0 -> {
                builder.setSpan(StyleSpan(Typeface.BOLD), 0, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            1 -> {
                builder.setSpan(StyleSpan(Typeface.BOLD), 0, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            else -> builder.setSpan(StyleSpan(Typeface.BOLD), 0, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return builder
    }

}
