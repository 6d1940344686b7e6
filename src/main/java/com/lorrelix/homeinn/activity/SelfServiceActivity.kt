/*
 * Shows the self-service page for one hotel order: onCreate reads the order code from the intent,
 * sizes the weather panel from the screen width and calls loadData, which hides the content and
 * fetches the order through HotelAPIService. orderCallback stores the returned OrderInfo in
 * serviceInfo and calls showOrderInfo, which fills in the room-control tip, the stay-status
 * button, the hotel details, a three-day weather forecast and a four-column grid of extra
 * services. serviceInfo is the state shared with the click handlers, which read it when tapped.
 * Taps on grid cells go through serviceClickListener, which may open a web page, the map or the
 * taxi options dialog.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.util.AppUtils
import com.lorrelix.homeinn.util.UserSession
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.activity.BaseActivity
import com.lorrelix.homeinn.dialog.OptionsDialog
import com.lorrelix.homeinn.dialog.TellDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.OrderInfo
import com.lorrelix.homeinn.model.RecommendedService

import java.util.Arrays

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SelfServiceActivity : BaseActivity() {

    /**
     * Order code from the launching intent; onCreate finishes the activity when it is absent, so
     * later code treats it as non-null.
     */
    private var orderCode: String? = null
    /**
     * Last successfully loaded order, replaced on each successful response; stays null until the
     * first one arrives.
     */
    private var serviceInfo: OrderInfo? = null
    /**
     * Reused for the taxi option list shown by the S01 special service.
     */
    private lateinit var taxiDialog: OptionsDialog
    private lateinit var tellDialog: TellDialog
    private lateinit var inflater: LayoutInflater
    private lateinit var hotelApi: HotelAPIService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is read before setContentView so that a missing code ends the activity without
        // inflating the layout or creating any lateinit field.
        orderCode = intent.getStringExtra("order_code")
        if (orderCode == null) {
            finish()
            return
        }
        setContentView(R.layout.activity_sel_service)
        taxiDialog = OptionsDialog(this)
        tellDialog = TellDialog(this)
        inflater = LayoutInflater.from(this)

        hotelApi = ApiFactory.create(HotelAPIService::class.java)
        val telBtn = findViewById<ImageButton>(R.id.self_tell_btn)
        telBtn.setOnClickListener {
            // Passes the loaded order's phone number and chat URL into the dialog just before
            // showing it.
            tellDialog.setHotelTell(serviceInfo!!.tel, serviceInfo!!.chat_url)
            tellDialog.show()
        }

        // Weather panel height, text sizes and paddings scale with the screen width
        val metrics = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(metrics)

        // Integer arithmetic: on a 1080 px wide screen, 1080 * 32 / 75 = 460 (the fraction is
        // dropped); this value drives every size below.
        val width = metrics.widthPixels * 32 / 75
        // Despite its name this is a bottom padding for the temperature text: 460 * 5 / 80.0 =
        // 28.75 px.
        val height = (width * 5 / 80.0).toFloat()

        // The panel's height is set to the computed width value, 460 px in the example, while its
        // width fills the parent.
        val weatherParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width)
        val weatherLayout = findViewById<FrameLayout>(R.id.weather_layout)
        weatherLayout.layoutParams = weatherParams

        // One twentieth of the base value, 23.0 px in the example; only half of it is used, as the
        // forecast range padding.
        val cityMargin = (width / 20.0).toFloat()
        // Sizes are in raw pixels so they follow the computed width rather than the font scale:
        // city 57.5 px and temperature 115 px in the example.
        findViewById<TextView>(R.id.weather_city).setTextSize(TypedValue.COMPLEX_UNIT_PX, (width / 8.0).toFloat())
        findViewById<TextView>(R.id.weather_temp).setTextSize(TypedValue.COMPLEX_UNIT_PX, (width / 4.0).toFloat())
        // All forecast texts share this size: 460 * 0.35 / 4 = 40.25 px in the example.
        findViewById<TextView>(R.id.weather_status).setTextSize(TypedValue.COMPLEX_UNIT_PX, (width * 0.35 / 4).toFloat())

        findViewById<TextView>(R.id.day_first).setTextSize(TypedValue.COMPLEX_UNIT_PX, (width * 0.35 / 4).toFloat())
        findViewById<TextView>(R.id.date_first).setTextSize(TypedValue.COMPLEX_UNIT_PX, (width * 0.35 / 4).toFloat())
        findViewById<TextView>(R.id.status_first).setTextSize(TypedValue.COMPLEX_UNIT_PX, (width * 0.35 / 4).toFloat())
        findViewById<TextView>(R.id.rang_first).setTextSize(TypedValue.COMPLEX_UNIT_PX, (width * 0.35 / 4).toFloat())
        findViewById<TextView>(R.id.day_mid).setTextSize(TypedValue.COMPLEX_UNIT_PX, (width * 0.35 / 4).toFloat())
        findViewById<TextView>(R.id.date_mid).setTextSize(TypedValue.COMPLEX_UNIT_PX, (width * 0.35 / 4).toFloat())
        findViewById<TextView>(R.id.status_mid).setTextSize(TypedValue.COMPLEX_UNIT_PX, (width * 0.35 / 4).toFloat())
        findViewById<TextView>(R.id.rang_mid).setTextSize(TypedValue.COMPLEX_UNIT_PX, (width * 0.35 / 4).toFloat())
        findViewById<TextView>(R.id.day_last).setTextSize(TypedValue.COMPLEX_UNIT_PX, (width * 0.35 / 4).toFloat())
        findViewById<TextView>(R.id.date_last).setTextSize(TypedValue.COMPLEX_UNIT_PX, (width * 0.35 / 4).toFloat())
        findViewById<TextView>(R.id.status_last).setTextSize(TypedValue.COMPLEX_UNIT_PX, (width * 0.35 / 4).toFloat())
        findViewById<TextView>(R.id.rang_last).setTextSize(TypedValue.COMPLEX_UNIT_PX, (width * 0.35 / 4).toFloat())

        findViewById<TextView>(R.id.weather_temp).setPadding(0, 0, 0, height.toInt())
        // 23.0 / 2 = 11.5, truncated to 11 px of top and bottom padding on each range text.
        val warnWidth = (cityMargin / 2).toInt()
        findViewById<TextView>(R.id.rang_first).setPadding(0, warnWidth, 0, warnWidth)
        findViewById<TextView>(R.id.rang_mid).setPadding(0, warnWidth, 0, warnWidth)
        findViewById<TextView>(R.id.rang_last).setPadding(0, warnWidth, 0, warnWidth)
        loadData()
    }

    /**
     * Resets the page to a loading state before each fetch, so old content and weather are not
     * visible while the request runs.
     */
    override fun loadData() {
        findViewById<ScrollView>(R.id.main_content).visibility = View.GONE
        findViewById<FrameLayout>(R.id.weather_layout).visibility = View.GONE
        showStatus(statusLoading())
        val token = UserSession.getUserToken()
        // The response is handled asynchronously by orderCallback; orderCode is non-null here
        // because onCreate returns early otherwise.
        hotelApi.getServiceInfo(orderCode!!, token).enqueue(orderCallback)
    }

    private fun showOrderInfo() {

        // Only the callback sets serviceInfo, so this guards a call made before any successful
        // load.
        if (serviceInfo == null) {
            return
        }

        findViewById<ScrollView>(R.id.main_content).visibility = View.VISIBLE

        if (serviceInfo!!.show_room_control) {
            findViewById<TextView>(R.id.control_tip).visibility = View.VISIBLE
            when {
                (serviceInfo!!.order_status == "P" || serviceInfo!!.order_status == "I") && (null == serviceInfo!!.room_codes || serviceInfo!!.room_codes!!.isEmpty()) -> findViewById<TextView>(R.id.control_tip).text = getString(R.string.label_order_control_tip_p)
                (serviceInfo!!.order_status == "P" || serviceInfo!!.order_status == "I") && null != serviceInfo!!.room_codes && serviceInfo!!.room_codes!!.isNotEmpty() -> findViewById<TextView>(R.id.control_tip).text = getString(R.string.label_order_control_tip_p_s)
                null != serviceInfo!!.room_codes && serviceInfo!!.room_codes!!.isNotEmpty() -> findViewById<TextView>(R.id.control_tip).text = getString(R.string.label_order_control_tip_s)
                else -> findViewById<TextView>(R.id.control_tip).text = getString(R.string.label_order_control_tip)
            }

        } else {
            // INVISIBLE rather than GONE keeps the tip's space in the layout.
            findViewById<TextView>(R.id.control_tip).visibility = View.INVISIBLE
        }


        if (null != serviceInfo!!.service_status && "W" == serviceInfo!!.service_status) {
            if (null != serviceInfo!!.room_codes && serviceInfo!!.room_codes!!.isNotEmpty()) {
                // Arrays.toString yields text such as "[101, 102]"; the substring drops the
                // brackets, leaving "101, 102" for the format string.
                val codes = Arrays.toString(serviceInfo!!.room_codes)
                findViewById<TextView>(R.id.self_hotel_status).text = getString(R.string.self_service_room_format, codes.substring(1, codes.length - 1))
                findViewById<TextView>(R.id.self_next_btn).text = getString(R.string.label_room_re_sel)
                // Clearing the listener and disabling the button stops a tap while the status is
                // W.
                findViewById<TextView>(R.id.self_next_btn).setOnClickListener(null)
                findViewById<TextView>(R.id.self_next_btn).isEnabled = false
            } else {
                findViewById<TextView>(R.id.self_hotel_status).text = getString(R.string.label_order_self_status_sel_wait)
                findViewById<TextView>(R.id.self_next_btn).text = getString(R.string.title_room_sel)
                findViewById<TextView>(R.id.self_next_btn).setOnClickListener(null)
                findViewById<TextView>(R.id.self_next_btn).isEnabled = false
            }
        } else if (null != serviceInfo!!.service_status && "S" == serviceInfo!!.service_status) {
            if (null != serviceInfo!!.room_codes && serviceInfo!!.room_codes!!.isNotEmpty()) {
                val codes = Arrays.toString(serviceInfo!!.room_codes)
                findViewById<TextView>(R.id.self_hotel_status).text = getString(R.string.self_service_room_format, codes.substring(1, codes.length - 1))
                findViewById<TextView>(R.id.self_next_btn).text = getString(R.string.label_room_re_sel)
                // Rooms are already assigned, so the room list opens with sel_type 1; the
                // bare-selection branch below uses 0.
                findViewById<TextView>(R.id.self_next_btn).setOnClickListener {
                    val map = HashMap<String, String>()
                    map["extra_type"] = "RS"
                    // Each button tap is logged to the analytics service with the branch's type
                    // before navigating.
                    MobclickAgent.onEvent(this@SelfServiceActivity, "self_service_option", map)
                    val roomSelIntent = Intent(this@SelfServiceActivity, RoomListSelActivity::class.java)
                    roomSelIntent.putExtra("sel_type", 1)
                    roomSelIntent.putExtra("order_code", orderCode)
                    // The safe calls fall back to an empty status and zero amount if serviceInfo
                    // has no value when the button is tapped.
                    roomSelIntent.putExtra("order_status", serviceInfo?.order_status ?: "")
                    roomSelIntent.putExtra("sel_amount", serviceInfo?.amount ?: 0)
                    startActivity(roomSelIntent)
                }
                findViewById<TextView>(R.id.self_next_btn).isEnabled = true
            } else {
                findViewById<TextView>(R.id.self_hotel_status).text = getString(R.string.label_order_self_status_sel)
                findViewById<TextView>(R.id.self_next_btn).text = getString(R.string.title_room_sel)
                findViewById<TextView>(R.id.self_next_btn).setOnClickListener {
                    val map = HashMap<String, String>()
                    map["extra_type"] = "S"
                    MobclickAgent.onEvent(this@SelfServiceActivity, "self_service_option", map)
                    val roomSelIntent = Intent(this@SelfServiceActivity, RoomListSelActivity::class.java)
                    roomSelIntent.putExtra("sel_type", 0)
                    roomSelIntent.putExtra("order_code", orderCode)
                    roomSelIntent.putExtra("order_status", serviceInfo?.order_status ?: "")
                    roomSelIntent.putExtra("sel_amount", serviceInfo?.amount ?: 0)
                    startActivity(roomSelIntent)
                }
            }
        } else if (null != serviceInfo!!.service_status && "I" == serviceInfo!!.service_status) {
            findViewById<TextView>(R.id.self_hotel_status).text = getString(R.string.label_order_self_status_in)
            // Check-out is offered only when the order carries a check-out object with an Android
            // URL.
            if (null != serviceInfo!!.check_out && null != serviceInfo!!.check_out!!.android_url) {
                findViewById<TextView>(R.id.self_next_btn).text = getString(R.string.label_self_btn_quit)
                findViewById<TextView>(R.id.self_next_btn).setOnClickListener {
                    val map = HashMap<String, String>()
                    map["extra_type"] = "I"
                    MobclickAgent.onEvent(this@SelfServiceActivity, "self_service_option", map)
                    val intent = Intent(this@SelfServiceActivity, WebViewActivity::class.java)
                    intent.putExtra("web_title", getString(R.string.title_room_quit))
                    // The web page is given a token only when the redirect type is exactly oauth2.
                    intent.putExtra("need_token", serviceInfo!!.check_out!!.redirect_type != null && serviceInfo!!.check_out!!.redirect_type == "oauth2")
                    intent.putExtra("show_more", false)
                    intent.putExtra("url_data", serviceInfo!!.check_out!!.android_url)
                    startActivity(intent)
                }
            } else {
                findViewById<TextView>(R.id.self_next_btn).text = getString(R.string.label_self_btn_quit)
                findViewById<TextView>(R.id.self_next_btn).isEnabled = false
            }
        } else {
            findViewById<TextView>(R.id.self_hotel_status).visibility = View.GONE
            findViewById<TextView>(R.id.self_next_btn).visibility = View.GONE
        }

        findViewById<TextView>(R.id.self_hotel_name).text = serviceInfo!!.hotel_name
        findViewById<TextView>(R.id.self_hotel_address).text = serviceInfo!!.address
        // The nights count is derived from the start and end dates and also inserted into the
        // displayed text.
        val dateStr = getString(R.string.service_room_date, serviceInfo!!.start_date, serviceInfo!!.end_date, AppUtils.countNights(serviceInfo!!.start_date, serviceInfo!!.end_date))
        // The same dates and count are passed again so highlightDates can locate and colour them
        // inside the formatted string.
        val dateHighlight = highlightDates(dateStr, serviceInfo!!.start_date!!, serviceInfo!!.end_date!!, AppUtils.countNights(serviceInfo!!.start_date, serviceInfo!!.end_date).toString())
        findViewById<TextView>(R.id.self_hotel_date).text = dateHighlight

        // The forecast needs the current weather plus at least three daily entries; only entries
        // 0, 1 and 2 are shown, extras are ignored.
        if (null != serviceInfo!!.weather && null != serviceInfo!!.weathers && serviceInfo!!.weathers!!.size >= 3) {
            findViewById<TextView>(R.id.weather_city).text = serviceInfo!!.weather!!.city
            findViewById<TextView>(R.id.weather_status).text = serviceInfo!!.weather!!.desp
            findViewById<TextView>(R.id.weather_temp).text = getString(R.string.weather_temp_format, serviceInfo!!.weather!!.temp.toString())
            findViewById<TextView>(R.id.day_first).text = serviceInfo!!.weathers!![0].day
            findViewById<TextView>(R.id.date_first).text = serviceInfo!!.weathers!![0].date
            findViewById<TextView>(R.id.status_first).text = serviceInfo!!.weathers!![0].desp
            findViewById<TextView>(R.id.rang_first).text = serviceInfo!!.weathers!![0].range
            findViewById<TextView>(R.id.day_mid).text = serviceInfo!!.weathers!![1].day
            findViewById<TextView>(R.id.date_mid).text = serviceInfo!!.weathers!![1].date
            findViewById<TextView>(R.id.status_mid).text = serviceInfo!!.weathers!![1].desp
            findViewById<TextView>(R.id.rang_mid).text = serviceInfo!!.weathers!![1].range
            findViewById<TextView>(R.id.day_last).text = serviceInfo!!.weathers!![2].day
            findViewById<TextView>(R.id.date_last).text = serviceInfo!!.weathers!![2].date
            findViewById<TextView>(R.id.status_last).text = serviceInfo!!.weathers!![2].desp
            findViewById<TextView>(R.id.rang_last).text = serviceInfo!!.weathers!![2].range
            findViewById<FrameLayout>(R.id.weather_layout).visibility = View.VISIBLE
        } else {
            findViewById<FrameLayout>(R.id.weather_layout).visibility = View.GONE
        }


        // An empty service list leaves the grid container untouched.
        if (serviceInfo!!.services.size != 0) {
            val rows = serviceInfo!!.services.size
            // Four services per row
            val groupSize: Int = when {

                // Rounds up to whole rows of four: 8 services give 2 rows, 9 give 2 + 1 = 3.
                rows % 4 == 0 -> rows / 4
                else -> rows / 4 + 1
            }
            val serviceContainer = findViewById<LinearLayout>(R.id.service_container)
            val rowParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.self_service_height))
            // Clearing first keeps a reload from appending a second copy of the grid.
            serviceContainer.removeAllViews()
            for (i in (0 until groupSize)) {
                val group = inflater.inflate(R.layout.item_self_service, null, false) as ViewGroup
                // Each inflated row is expected to hold four cell children, indexed 0 to 3.
                for (j in 0..3) {
                    val itemView = group.getChildAt(j)
                    // Row i, column j maps to service i * 4 + j; with 9 services, row 2 shows only
                    // index 8 and hides columns 1 to 3.
                    val serviceIdx = i * 4 + j
                    if (serviceIdx < rows) {
                        itemView.visibility = View.VISIBLE
                        val service = serviceInfo!!.services[serviceIdx]
                        // The tag carries the service item to the shared click listener, which
                        // casts it back.
                        itemView.tag = service
                        itemView.setOnClickListener(serviceClickListener)
                        // Glide ties loads to the activity's lifecycle, so icon loading is skipped
                        // once the activity is finishing.
                        if (!isFinishing) {
                            Glide.with(this).load(service.icon).into(itemView.findViewById<ImageView>(R.id.service_icon))
                        }
                        itemView.findViewById<TextView>(R.id.service_name).text = service.name
                    } else {
                        // INVISIBLE keeps the empty cells' space so the last row's items stay
                        // aligned to the four columns.
                        itemView.visibility = View.INVISIBLE
                    }
                }
                serviceContainer.addView(group, rowParams)
            }
        }
    }

    private val orderCallback = object : Callback<ApiResponse<OrderInfo>> {

        override fun onResponse(call: Call<ApiResponse<OrderInfo>>?, response: Response<ApiResponse<OrderInfo>>?) {
            // Switches away from the loading state first; the checks below may override it with an
            // error or empty state.
            showStatus(statusContent())

            if (null == response || !response.isSuccessful) {
                findViewById<ScrollView>(R.id.main_content).visibility = View.GONE
                showStatus(statusError())
                return
            }

            // An HTTP success still counts as empty when the body is missing, result_code is
            // non-zero or data is null.
            if (null == response.body() || response.body()!!.result_code != 0
                    || null == response.body()!!.data) {
                findViewById<ScrollView>(R.id.main_content).visibility = View.GONE
                // The body's result message, if any, is passed along with the no-data icon.
                showStatus(statusEmpty(), R.drawable.no_data_icon, response.body()?.result, 0)
                return
            }

            serviceInfo = response.body()?.data
            // The order code from the intent is written onto the loaded object.
            serviceInfo!!.order_code = orderCode!!

            showOrderInfo()
        }

        override fun onFailure(call: Call<ApiResponse<OrderInfo>>?, t: Throwable?) {
            findViewById<ScrollView>(R.id.main_content).visibility = View.GONE
            showStatus(statusError())
        }
    }

    /**
     * Logs the tapped service's code and name, then picks an action: a non-empty Android URL wins
     * over everything, otherwise only redirect type special with code S05 or S01 does anything.
     */
    private val serviceClickListener = View.OnClickListener {
        val service = it.tag as OrderInfo.ServiceItem
        val map = HashMap<String, String>()
        map["extra_code"] = service.code
        map["extra_name"] = service.name
        MobclickAgent.onEvent(this@SelfServiceActivity, "self_service_extra_option", map)
        when {
            service.android_url != null && service.android_url != "" -> {
                val intent = Intent(this@SelfServiceActivity, WebViewActivity::class.java)
                intent.putExtra("url_data", service.android_url)
                intent.putExtra("web_title", service.name)
                // The need_token extra is added only for oauth2 services and left unset otherwise.
                if (service.redirect_type != null && service.redirect_type == "oauth2") {
                    intent.putExtra("need_token", true)
                }
                startActivity(intent)
            }
            service.redirect_type != null && service.redirect_type == "special" -> {
                when (service.code) {
                    "S05" -> {
                        val intent = Intent(this@SelfServiceActivity, MapActivity::class.java)
                        // The map receives the loaded hotel's coordinates, code, name and address.
                        intent.putExtra("lat", serviceInfo!!.lat)
                        intent.putExtra("lng", serviceInfo!!.lng)
                        intent.putExtra("hotel_code", serviceInfo!!.hotel_code)
                        intent.putExtra("hotel_name", serviceInfo!!.hotel_name)
                        intent.putExtra("hotel_address", serviceInfo!!.address)
                        startActivity(intent)
                    }
                    "S01" -> {
                        val userInfo = UserSession.getConfigJson()
                        // Taxi options come from the recommended_services array in the stored
                        // config JSON, parsed with Gson; the second element's URLs become the
                        // dialog's options.
                        val services = Gson().fromJson<Array<RecommendedService>>(userInfo.getAsJsonArray("recommended_services"), Array<RecommendedService>::class.java)
                        taxiDialog.setTitle(R.string.label_taxi)
                        taxiDialog.setOptions(services[1].urls)
                        taxiDialog.show()
                    }
                }
            }
        }
    }

    /**
     * Colours the first occurrence of the start date, the end date and the nights phrase with
     * gray_text_color; any part not found in dateStr is left as it is.
     */
    private fun highlightDates(dateStr: String, startDate: String, endDate: String, nightCount: String): Spannable {
        val span = SpannableString(dateStr)
        var spanIdx = dateStr.indexOf(startDate)
        if (spanIdx >= 0)
            span.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.gray_text_color, theme)),
                    spanIdx, spanIdx + startDate.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // If the end date equals the start date, indexOf finds the same first position and that
        // span is coloured twice.
        spanIdx = dateStr.indexOf(endDate)
        if (spanIdx >= 0)
            span.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.gray_text_color, theme)),
                    spanIdx, spanIdx + endDate.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // The phrase is rebuilt from the same literal characters around the count, so it matches
        // only if the date format string writes the count that way.
        val keyStr = "共" + nightCount + "晚"
        spanIdx = dateStr.indexOf(keyStr)
        if (spanIdx >= 0)
            span.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.gray_text_color, theme)),
                    spanIdx, spanIdx + keyStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        return span
    }
}
