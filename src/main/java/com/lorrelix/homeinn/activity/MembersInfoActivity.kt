/*
 * Shows the membership level screen: a horizontally paged strip of level cards above a block of
 * text describing the level on screen. onCreate reads the member record from ActRepository, sizes
 * and fills the pager, opens it at the member's own card level and fills the text once; after
 * that, each page selection calls showLevelInfo again. LevelPagerAdapter serves the card views,
 * and when it creates the member's own page it writes a progress or expiry line into that page
 * from the same member record. The member record must therefore be loaded before any page is
 * created.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.text.Html
import android.text.Spanned
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.BaseActivity
import com.lorrelix.homeinn.model.ActInfo
import com.lorrelix.homeinn.util.ActRepository
import com.lorrelix.homeinn.util.CardUtils

class MembersInfoActivity : BaseActivity() {

    /**
     * Loaded once in onCreate and read with !! there and in the adapter, so it must be non-null
     * before the pager builds pages.
     */
    private var memberInfo: ActInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_info)

        memberInfo = ActRepository.getActInfo()

        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        // The pager width is the screen width less the header padding on both sides; for example,
        // a 1080 px screen with 40 px padding gives a 1000 px wide pager.
        val levelLayoutParam = LinearLayout.LayoutParams(
                dm.widthPixels - resources.getDimensionPixelSize(R.dimen.member_header_padding) * 2,
                resources.getDimensionPixelSize(R.dimen.member_header_height))

        val levelPager = findViewById(R.id.level_pager) as ViewPager
        // Keeps up to three pages on either side of the current one attached instead of recreating
        // them on each swipe.
        levelPager.offscreenPageLimit = 3
        levelPager.layoutParams = levelLayoutParam
        levelPager.pageMargin = resources.getDimensionPixelSize(R.dimen.member_header_margin)
        levelPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Each swipe to a new card rewrites the text block for that card's level, using the
            // page index as the level number.
            override fun onPageSelected(position: Int) {
                showLevelInfo(this@MembersInfoActivity, position)
            }
        })
        val levelAdapter = LevelPagerAdapter()
        levelPager.adapter = levelAdapter

        // A null result from CardUtils leaves the adapter with an empty array, so getCount returns
        // 0 and the pager shows nothing.
        val levelViews = CardUtils.createCardViews(LayoutInflater.from(this))
        if (levelViews!=null){
            levelAdapter.views = levelViews
        }else{
            levelAdapter.views = arrayOf()
        }
        levelAdapter.notifyDataSetChanged()
        // The page index equals the member's card level, so the pager opens on the member's own
        // card.
        levelPager.currentItem = memberInfo!!.card_level
        // Called directly because onPageSelected does not fire when the current item does not
        // change, for example when card_level is 0 and the pager already starts at page 0.
        showLevelInfo(this, levelPager.currentItem)

        val backBtn = findViewById(R.id.back_btn) as ImageButton
        backBtn.setOnClickListener(MembersBackListener(this))
    }

    /**
     * Fills the shared text views for levels 0 to 4 from that level's string resources, turning
     * their HTML markup into styled text; any other value falls back to the same strings as level
     * 0.
     */
    private fun showLevelInfo(activity: MembersInfoActivity, level: Int) {
        // The hour info row is hidden on every call and made visible again only in branch 4, so
        // swiping away from level 4 hides it.
        activity.findViewById<View>(R.id.hour_info_split).visibility = View.GONE
        activity.findViewById<View>(R.id.hour_info_text).visibility = View.GONE
        val levelName: String
        val levelDes: String
        val saleInfo: Spanned
        val keepInfo: Spanned
        val cancelInfo: Spanned
        val scoreInfo: Spanned
        when (level) {
            0 -> {
                levelName = activity.getString(R.string.e_member_name)
                levelDes = activity.getString(R.string.e_member_des)
                saleInfo = Html.fromHtml(activity.getString(R.string.e_sale_info))
                keepInfo = Html.fromHtml(activity.getString(R.string.e_keep_info))
                cancelInfo = Html.fromHtml(activity.getString(R.string.e_cancel_info))
                scoreInfo = Html.fromHtml(activity.getString(R.string.e_score_info))
            }
            1 -> {
                levelName = activity.getString(R.string.s_member_name)
                levelDes = activity.getString(R.string.s_member_des)
                saleInfo = Html.fromHtml(activity.getString(R.string.s_sale_info))
                keepInfo = Html.fromHtml(activity.getString(R.string.s_keep_info))
                cancelInfo = Html.fromHtml(activity.getString(R.string.s_cancel_info))
                scoreInfo = Html.fromHtml(activity.getString(R.string.s_score_info))
            }
            2 -> {
                levelName = activity.getString(R.string.g_member_name)
                levelDes = activity.getString(R.string.g_member_des)
                saleInfo = Html.fromHtml(activity.getString(R.string.g_sale_info))
                keepInfo = Html.fromHtml(activity.getString(R.string.g_keep_info))
                cancelInfo = Html.fromHtml(activity.getString(R.string.g_cancel_info))
                scoreInfo = Html.fromHtml(activity.getString(R.string.g_score_info))
            }
            3 -> {
                levelName = activity.getString(R.string.d_member_name)
                levelDes = activity.getString(R.string.d_member_des)
                saleInfo = Html.fromHtml(activity.getString(R.string.d_sale_info))
                keepInfo = Html.fromHtml(activity.getString(R.string.d_keep_info))
                cancelInfo = Html.fromHtml(activity.getString(R.string.d_cancel_info))
                scoreInfo = Html.fromHtml(activity.getString(R.string.d_score_info))
            }
            4 -> {
                levelName = activity.getString(R.string.y_member_name)
                levelDes = activity.getString(R.string.y_member_des)
                saleInfo = Html.fromHtml(activity.getString(R.string.y_sale_info))
                keepInfo = Html.fromHtml(activity.getString(R.string.y_keep_info))
                cancelInfo = Html.fromHtml(activity.getString(R.string.y_cancel_info))
                scoreInfo = Html.fromHtml(activity.getString(R.string.y_score_info))
                // only this level shows the extra hour info row
                val hourInfo = Html.fromHtml(activity.getString(R.string.y_hour_info))
                (activity.findViewById(R.id.hour_info_text) as TextView).text = hourInfo
                activity.findViewById<View>(R.id.hour_info_split).visibility = View.VISIBLE
                activity.findViewById<View>(R.id.hour_info_text).visibility = View.VISIBLE
            }
            else -> {
                levelName = activity.getString(R.string.e_member_name)
                levelDes = activity.getString(R.string.e_member_des)
                saleInfo = Html.fromHtml(activity.getString(R.string.e_sale_info))
                keepInfo = Html.fromHtml(activity.getString(R.string.e_keep_info))
                cancelInfo = Html.fromHtml(activity.getString(R.string.e_cancel_info))
                scoreInfo = Html.fromHtml(activity.getString(R.string.e_score_info))
            }
        }

        (activity.findViewById(R.id.info_lv_text) as TextView).text = levelName
        (activity.findViewById(R.id.info_des) as TextView).text = levelDes

        (activity.findViewById(R.id.sale_info_text) as TextView).text = saleInfo
        (activity.findViewById(R.id.keep_info_text) as TextView).text = keepInfo
        (activity.findViewById(R.id.cancel_info_text) as TextView).text = cancelInfo
        (activity.findViewById(R.id.score_info_text) as TextView).text = scoreInfo
    }

    private inner class LevelPagerAdapter : PagerAdapter() {

        var views = arrayOf<View>()

        override fun getCount(): Int {
            return views.size
        }

        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            collection.addView(views[position])
            // Only the page matching the member's level gets the extra line. Levels below 3 show
            // the nights needed and the next level's name, taken from user_level_name at
            // card_level + 1, so a level 1 member sees the name at index 2. Level 3 shows
            // down_expire_date, and level 4 shows a fixed text. The view is looked up through the
            // activity's findViewById after the page has been added.
            if (position == memberInfo!!.card_level
                    && memberInfo!!.card_level < 3) {
                (findViewById(R.id.level_des_1) as TextView).text = getString(R.string.normal_member_time_text,
                        memberInfo!!.next_level_nights,
                        resources.getStringArray(R.array.user_level_name)[memberInfo!!.card_level + 1])
            }else if(position == memberInfo!!.card_level
                    && memberInfo!!.card_level == 3){
                (findViewById(R.id.level_des_1) as TextView).text = getString(R.string.member_date_text,
                        memberInfo!!.down_expire_date)
            }else if(position == memberInfo!!.card_level
                    && memberInfo!!.card_level == 4){
                (findViewById(R.id.level_des_1) as TextView).text = getString(R.string.y_member_date_text)
            }
            // The view itself is the page key, which is what isViewFromObject compares by
            // identity.
            return views[position]
        }

        override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
            // Skipped when the adapter holds no views.
            if (views.size > 0) {
                collection.removeView(views[position])
            }
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }
    }

}
