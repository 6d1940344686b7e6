/*
 * Shows a brand's page. It resolves the brand from an id or code extra, loads the brand's detail
 * traits into a horizontal pager and then lists the brand's recommended hotels as inflated rows.
 * onCreate resolves the brand, sizes the pager and calls loadData, which hides the list and
 * requests the brand detail. brandInfoCallback fills the pager, clears the hotel rows and only
 * then requests the hotel list, whose callback refills the pager and builds the rows through
 * showHotels. brandId, mBrand and brandDetail are set along this chain and read by the later
 * steps. Tapping a row records the hotel as recently visited and opens HotelRoomActivity.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.api.InitAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Brand
import com.lorrelix.homeinn.model.BrandDetail
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.model.HotelHistoryConverter
import com.lorrelix.homeinn.model.HotelListData
import com.lorrelix.homeinn.drawable.PairedIconDrawable
import com.lorrelix.homeinn.drawable.PlaceholderDrawable
import com.lorrelix.homeinn.util.CalendarHelper
import com.lorrelix.homeinn.util.CityRepository
import com.lorrelix.homeinn.util.Utils

import java.util.ArrayList
import java.util.HashMap

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BrandDetailActivity : BaseActivity() {

    /**
     * Assigned in onCreate only after the brand has been resolved, so the early-return paths leave
     * this and the other lateinit fields below unset.
     */
    private lateinit var initApi: InitAPIService

    private lateinit var hotelApi: HotelAPIService

    private lateinit var toast: HomeInnToastDialog

    private lateinit var adapter: InfoAdapter

    private lateinit var dataManager: DataManager

    private lateinit var inflater: LayoutInflater

    private val displayMetrics = DisplayMetrics()

    /**
     * Id sent to getBrandDetail: taken from the brand_id extra, or from the resolved brand's id
     * when only brand_code is given.
     */
    private var brandId = ""

    /**
     * Resolved brand: its icon fills the title image and its code is the brand filter in the hotel
     * list request.
     */
    private var mBrand: Brand? = null

    /**
     * Set when the detail response succeeds, and read again by hotelListCallback to refill the
     * pager.
     */
    private var brandDetail: BrandDetail? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        toast = HomeInnToastDialog(this)
        dataManager = DataManager(this)

        // brand_id is used whenever it is nonempty, even if brand_code is also present; with
        // neither extra, an error toast is shown whose callback finishes the activity.
        val brandIdExtra = intent.getStringExtra("brand_id")
        val brandCodeExtra = intent.getStringExtra("brand_code")

        if (brandIdExtra.isNullOrEmpty() && brandCodeExtra.isNullOrEmpty()) {

            toast.show("品牌信息错误") { finish() }

            // Returning before setContentView means no layout, APIs or pager are set up for this
            // instance.
            return
        } else if (!brandIdExtra.isNullOrEmpty()) {
            brandId = brandIdExtra
            mBrand = CityRepository.findBrandById(this, brandId.toString())
            if (mBrand == null) {
                toast.show("品牌信息错误") { finish() }

                return
            }
        } else {
            // Lookup by code, after which the id is taken from the found brand, so the detail
            // request always uses an id.
            mBrand = CityRepository.findBrandByCode(this, brandCodeExtra)

            if (mBrand == null) {
                toast.show("品牌信息错误") { finish() }

                return
            }

            brandId = mBrand!!.id.toString()
        }

        setContentView(R.layout.activity_brand_detail)

        // Every Glide load in this class is guarded by isFinishing, so no image load is started
        // for an activity that is closing.
        if (!isFinishing && mBrand != null) {
            Glide.with(this)
                    .load(mBrand!!.icon)
                    .into(findViewById<ImageView>(R.id.img_title))
        }

        initApi = ApiFactory.create(InitAPIService::class.java, dataManager, true)
        hotelApi = ApiFactory.create(HotelAPIService::class.java, dataManager, true)
        inflater = LayoutInflater.from(this)

        adapter = InfoAdapter(this)

        windowManager.defaultDisplay.getMetrics(displayMetrics)

        // The page is 75% of the screen width and 8/7 of that tall, with a 5% gap between pages;
        // for example, a 1080 px wide screen gives pages 810 px wide and 925 px tall (6480 / 7 in
        // integer division) with a 54 px page margin.
        val pageWith = (0.75f * displayMetrics.widthPixels).toInt()
        val pageParams = LinearLayout.LayoutParams(pageWith, pageWith * 8 / 7)

        val infoPager = findViewById<ViewPager>(R.id.brand_pager)

        infoPager.layoutParams = pageParams

        infoPager.pageMargin = (0.05f * displayMetrics.widthPixels).toInt()
        infoPager.adapter = adapter

        loadData()
    }

    override fun loadData() {
        // The content list stays hidden and the progress state shows until the brand detail
        // arrives.
        findViewById<ScrollView>(R.id.brand_list).visibility = View.GONE
        showStatus(STATUS_PROGRESS)

        initApi.getBrandDetail(brandId)
                .enqueue(brandInfoCallback)
    }

    /**
     * Records the hotel in the recent-visit history before starting HotelRoomActivity with its
     * code and name as extras.
     */
    private var hotelClick: (Hotel) -> Unit = { hotel ->
        CityRepository.addRecentVisitHotel(this@BrandDetailActivity, HotelHistoryConverter.toHistory(hotel))

        val intent = Intent(this@BrandDetailActivity, HotelRoomActivity::class.java)
        intent.putExtra("hotel_code", hotel.hotel_code)
        intent.putExtra("hotel_name", hotel.name)

        startActivity(intent)
    }

    /**
     * A transport failure, a non-2xx response and a nonzero result_code all end the same way: the
     * list is hidden and the network error status is shown.
     */
    private val brandInfoCallback: Callback<ApiResponse<BrandDetail>> = object : Callback<ApiResponse<BrandDetail>> {

        override fun onFailure(call: Call<ApiResponse<BrandDetail>>?, t: Throwable?) {
            findViewById<ScrollView>(R.id.brand_list)?.visibility = View.GONE
            showStatus(STATUS_ERROR_NETWORK)
        }

        override fun onResponse(call: Call<ApiResponse<BrandDetail>>?, response: Response<ApiResponse<BrandDetail>>?) {
            if (response != null && response.isSuccessful) {
                val body = response.body()

                // result_code 0 is the only success value; a null body goes to the else branch,
                // since null == 0 is false.
                if (body?.result_code == 0) {
                    findViewById<ScrollView>(R.id.brand_list)?.visibility = View.VISIBLE

                    brandDetail = response.body()?.data

                    // The pager is filled from traits at once, and showHotels(null) hides the
                    // hotel header and container until the list request returns.
                    adapter.setBrands(brandDetail!!.traits)
                    showHotels(null)

                    // Hotel list query: first page, "rec" sort, filtered by the brand code and
                    // with brand_detail set; entries 1 and 2 of CalendarHelper's default dates
                    // become the start and end dates.
                    val parameters = HashMap<String, String>()
                    val dates = CalendarHelper.getDefaultDates()
                    parameters["page"] = "0"
                    parameters["sort"] = "rec"
                    parameters["brand"] = mBrand!!.code
                    parameters["brand_detail"] = "1"
                    parameters["start_date"] = Utils.getDateString(dates[1], "yyyy-MM-dd")
                    parameters["end_date"] = Utils.getDateString(dates[2], "yyyy-MM-dd")

                    // A logged-in user adds tags, which fall back to an empty string, and account
                    // level; with no user, both keys are left out.
                    if (null != dataManager.userInfo) {
                        parameters["tags"] = dataManager.userInfo?.tags ?: ""
                        parameters["account_level"] = dataManager.userInfo?.account_level.toString()
                    }

                    hotelApi.getHotelList(parameters)
                            .enqueue(hotelListCallback)
                } else {
                    findViewById<ScrollView>(R.id.brand_list)?.visibility = View.GONE
                    showStatus(STATUS_ERROR_NETWORK)
                }
            } else {
                findViewById<ScrollView>(R.id.brand_list)?.visibility = View.GONE
                showStatus(STATUS_ERROR_NETWORK)
            }
        }

    }

    /**
     * Every path ends in STATUS_DONE, so a failed or rejected hotel request still leaves the
     * already loaded brand traits on screen, just without hotel rows.
     */
    private val hotelListCallback: Callback<ApiResponse<HotelListData>> = object : Callback<ApiResponse<HotelListData>> {
        override fun onFailure(call: Call<ApiResponse<HotelListData>>?, t: Throwable?) {
            showStatus(STATUS_DONE)
        }

        override fun onResponse(call: Call<ApiResponse<HotelListData>>?, response: Response<ApiResponse<HotelListData>>?) {
            if (response != null && response.isSuccessful) {
                val body = response.body()

                if (body?.result_code == 0) {
                    findViewById<ScrollView>(R.id.brand_list)?.visibility = View.VISIBLE

                    adapter.setBrands(brandDetail!!.traits)

                    // showHotels clears the container first, so a repeated response replaces the
                    // rows instead of appending to them.
                    showHotels(response.body()?.data!!.hotels)
                }
            }

            showStatus(STATUS_DONE)
        }
    }

    /**
     * Null or empty input hides the section header and container. Otherwise the container is
     * cleared, and one item_hotel row is inflated, bound and added for each hotel in input order.
     */
    private fun showHotels(hotels: Array<Hotel>?) {

        if (hotels.isNullOrEmpty()) {
            findViewById<TextView>(R.id.hotel_tag)?.visibility = View.GONE
            findViewById<LinearLayout>(R.id.hotel_container)?.visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.hotel_tag)?.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.hotel_container)?.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.hotel_container)?.removeAllViews()

            hotels.forEach { hotel ->
                val hotelView = inflater.inflate(R.layout.item_hotel, findViewById<LinearLayout>(R.id.hotel_container), false)
                // Disabled hotels get the gray background and gray price text; enabled ones get
                // the normal background and the price colour.
                if (hotel.enable.not()) {
                    hotelView.setBackgroundResource(R.drawable.layout_btn_gray_bg)
                    hotelView.findViewById<TextView>(R.id.hotel_price_info)
                            .setTextColor(ResourcesCompat.getColor(resources, R.color.gray_text_color, theme))
                } else {
                    hotelView.setBackgroundResource(R.drawable.layout_btn_bg)
                    hotelView.findViewById<TextView>(R.id.hotel_price_info)
                            .setTextColor(ResourcesCompat.getColor(resources, R.color.price_text_color, theme))
                }

                if (!isFinishing) {
                    Glide.with(this)
                            .load(hotel.photo)
                            .placeholder(PlaceholderDrawable(
                                    ResourcesCompat.getDrawable(resources, R.drawable.default_app_icon, theme),
                                    Color.parseColor("#cdcdcd"),
                                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics),
                                    0.6f
                            ))
                            .error(PlaceholderDrawable(
                                    ResourcesCompat.getDrawable(resources, R.drawable.default_app_icon, theme),
                                    Color.parseColor("#cdcdcd"),
                                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics),
                                    0.6f
                            ))
                            .into(hotelView.findViewById<ImageView>(R.id.header_img))
                }

                // One drawable per row holds both corner icons. It is set on hotel_tag_img right
                // away, and the two Glide targets fill its left and right sides whenever their
                // loads finish.
                val pairedIconDrawable = PairedIconDrawable(0.26923078f, 0.26923078f)


                // The left icon comes from the first "top" entry with a nonempty icon, and the
                // right icon from the first such "bottom" entry. For example, entries [top:a,
                // bottom:b, top:c] give left a and right b.
                var leftHotelTag = ""
                hotel.list_image_icons?.forEach {
                    if (it.location == "top" && leftHotelTag.isEmpty()) {
                        leftHotelTag = it.icon.orEmpty()
                    }
                }

                var rightHotelTag = ""
                hotel.list_image_icons?.forEach {
                    if (it.location == "bottom" && rightHotelTag.isEmpty()) {
                        rightHotelTag = it.icon.orEmpty()
                    }
                }

                // When no url was found for a side, no load is started and that side of the paired
                // drawable is never set.
                if (!isFinishing && leftHotelTag.isNotEmpty()) {
                    Glide.with(this)
                            .load(leftHotelTag)
                            .into(LeftIconTarget(pairedIconDrawable))
                }

                if (!isFinishing && rightHotelTag.isNotEmpty()) {
                    Glide.with(this)
                            .load(rightHotelTag)
                            .into(RightIconTarget(pairedIconDrawable))
                }
                hotelView.findViewById<ImageView>(R.id.hotel_tag_img)?.setImageDrawable(pairedIconDrawable)

                // Each coloured tag becomes an item_special_icon chip whose stroke and text use
                // the tag's colour. Without tags, the container is INVISIBLE, which keeps its
                // space, rather than GONE.
                if (hotel.tags_with_colour.isNullOrEmpty().not()) {
                    hotelView.findViewById<View>(R.id.hotel_special_icon_cnt).visibility = View.VISIBLE
                    val specialContainer = hotelView.findViewById<ViewGroup>(R.id.hotel_special_icon_cnt)
                    specialContainer.removeAllViews()
                    hotel.tags_with_colour!!.forEach { special ->
                        val specialView = inflater.inflate(R.layout.item_special_icon, specialContainer, false)

                        val background = ResourcesCompat.getDrawable(resources, R.drawable.tag_stroke_box, theme) as GradientDrawable
                        // falls back to the default colour unless the value is "#RRGGBB" or "#AARRGGBB"
                        val color: String = special.colour.let {
                            if (it.isNullOrEmpty()) {
                                "#FF4B99EC"
                            } else {
                                // For example, "#12AB34" (7 characters, leading '#') is used as
                                // given, while "12AB34A" (no '#') and "#ABC" (4 characters) use
                                // the default.
                                if (it.length == 7 || it.length == 9) {
                                    if (it[0] == '#') {
                                        it
                                    } else {
                                        "#FF4B99EC"
                                    }
                                } else {
                                    "#FF4B99EC"
                                }
                            }
                        }
                        background.setStroke(resources.getDimensionPixelSize(R.dimen.tag_stroke_width), Color.parseColor(color))
                        specialView.findViewById<View>(R.id.special_text).background = background
                        specialView.findViewById<TextView>(R.id.special_text).setTextColor(Color.parseColor(color))
                        specialView.findViewById<TextView>(R.id.special_text).text = special.content ?: ""
                        specialContainer.addView(specialView)
                    }
                } else {
                    hotelView.findViewById<View>(R.id.hotel_special_icon_cnt).visibility = View.INVISIBLE
                }

                hotelView.findViewById<TextView>(R.id.hotel_name).text = hotel.name

                val distance = hotelView.findViewById<TextView>(R.id.hotel_distance)
                distance.text = ""
                val priceStringBuilder = SpannableStringBuilder()
                // Full hotels show the room-full label, and unpriced ones (price below zero) the
                // no-content label; both are enlarged 1.9x and bold over the whole text. Only
                // priced hotels use low_format.
                if (!hotel.enable) {
                    priceStringBuilder.append(getString(R.string.label_room_full))
                    priceStringBuilder.setSpan(RelativeSizeSpan(1.9f), 0, priceStringBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    priceStringBuilder.setSpan(StyleSpan(Typeface.BOLD), 0, priceStringBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                } else {
                    if (hotel.price < 0) {
                        priceStringBuilder.append(getString(R.string.label_no_content))
                        priceStringBuilder.setSpan(RelativeSizeSpan(1.9f), 0, priceStringBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        priceStringBuilder.setSpan(StyleSpan(Typeface.BOLD), 0, priceStringBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    } else {

                        priceStringBuilder.append(getString(R.string.low_format, hotel.price.toString()))
                        // In the priced case, the last character is grayed, and characters from
                        // index 1 up to the last are enlarged and bold, leaving the first and last
                        // characters at normal size. For example, a 5-character result gets gray
                        // on [4,5) and large bold on [1,4).
                        priceStringBuilder.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.gray_text_color, theme)), priceStringBuilder.length - 1, priceStringBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        priceStringBuilder.setSpan(RelativeSizeSpan(1.9f), 1, priceStringBuilder.length - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        priceStringBuilder.setSpan(StyleSpan(Typeface.BOLD), 1, priceStringBuilder.length - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                hotelView.findViewById<TextView>(R.id.hotel_price_info).text = priceStringBuilder

                // A score of exactly 0 counts as no score and shows the no-content label.
                if (hotel.sum_avg != 0f) {
                    hotelView.findViewById<TextView>(R.id.hotel_score).text = getString(R.string.score_format, hotel.sum_avg.toString())
                } else {
                    hotelView.findViewById<TextView>(R.id.hotel_score).setText(R.string.label_no_content)
                }

                hotelView.findViewById<TextView>(R.id.text_hotel_common).text = "${hotel.comments_num}条点评"

                hotelView.findViewById<View>(R.id.view_line).run {
                    visibility = View.INVISIBLE
                }

                hotelView.findViewById<TextView>(R.id.text_hotel_region).text = hotel.business_area

                // The click listener reads the hotel back from the view's tag rather than from the
                // loop variable.
                hotelView.tag = hotel
                hotelView.setOnClickListener {
                    hotelClick.invoke(it.tag as Hotel)
                }


                findViewById<LinearLayout>(R.id.hotel_container)?.addView(hotelView)
            }
        }

    }

    /**
     * Pager of prebuilt pages: setBrands inflates and binds every page up front, and
     * instantiateItem only attaches a stored view. Page views are therefore created once per
     * setBrands call and reused as the pager scrolls.
     */
    inner class InfoAdapter(private val context: Context) : PagerAdapter() {

        private var brands: Array<BrandDetail.BrandInfo>? = arrayOf()

        private var pageViews: Array<View> = arrayOf()

        fun setBrands(brands: Array<BrandDetail.BrandInfo>?) {
            this.brands = brands
            // page count is one per entry, or one page when there are no entries
            val size = if (null == brands || brands.isEmpty()) 1 else brands.size
            val count = size

            val views = ArrayList<View>()

            (0 until count).forEach {
                // Inflated without a parent, because the pager attaches it later in
                // instantiateItem.
                val view = inflater.inflate(R.layout.item_brand_info, null, false) as ViewGroup

                val activity = context as Activity?
                if (null != brands && brands.isNotEmpty() && activity != null && !activity.isFinishing) {
                    Glide.with(activity)
                            .load(brands[it].picture)
                            .placeholder(PlaceholderDrawable(
                                    ResourcesCompat.getDrawable(resources, R.drawable.default_app_icon, theme),
                                    Color.parseColor("#cdcdcd"),
                                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics),
                                    0.6f
                            ))
                            .error(PlaceholderDrawable(
                                    ResourcesCompat.getDrawable(resources, R.drawable.default_app_icon, theme),
                                    Color.parseColor("#cdcdcd"),
                                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics),
                                    0.6f
                            ))
                            .into(view.findViewById<ImageView>(R.id.brand_img))
                } else {
                    // Resource 0 clears the image. This path is taken for the single empty page
                    // and whenever the activity is finishing.
                    view.findViewById<ImageView>(R.id.brand_img).setImageResource(0)
                }

                // Text is bound only when an entry exists for this page, so the empty page keeps
                // the layout's own text. A null or empty title hides the whole description block
                // even if desc has text.
                if (null != brands && brands.size > it) {
                    view.findViewById<TextView>(R.id.brand_title).text = brands[it].title
                    view.findViewById<TextView>(R.id.brand_desp).text = brands[it].desc
                    if (brands[it].title.isNullOrEmpty()) {
                        view.findViewById<View>(R.id.brand_desp_layout).visibility = View.GONE
                    } else {
                        view.findViewById<View>(R.id.brand_desp_layout).visibility = View.VISIBLE
                    }
                }

                views.add(view)
            }

            pageViews = views.toTypedArray()

            // Lets the ViewPager re-query getCount after the page array was replaced.
            notifyDataSetChanged()

        }

        override fun getCount(): Int {
            return pageViews.count()
        }

        /**
         * Returns the view itself as the page key, which isViewFromObject then matches by
         * equality.
         */
        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            collection.addView(pageViews[position])
            return pageViews[position]
        }

        /**
         * Only detaches the view; pageViews still holds it, so instantiateItem can add it back
         * later.
         */
        override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
            collection.removeView(view as View)
        }

        override fun isViewFromObject(view: View, item: Any): Boolean {
            return view == item
        }

    }

}
