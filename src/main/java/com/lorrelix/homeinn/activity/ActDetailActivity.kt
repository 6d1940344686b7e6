/*
 * Shows the details of one event, fetched by its code. onCreate reads the code from the launching
 * intent, sizes the logo and calls loadData, which hides the content, shows progress and enqueues
 * a request through EventAPIService. EventDetailCallback receives the reply: when the body has
 * result_code 0 and data, it stores eventInfo and calls loadFestivalProgress to fill the logo,
 * title, dates, detail and join button; otherwise it picks an error status. eventInfo is set only
 * by the callback, so loadFestivalProgress must not run before a successful response.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.EventAPIService
import com.lorrelix.homeinn.drawable.PlaceholderDrawable
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.EventDetail
import com.lorrelix.homeinn.util.ActivityHelper
import com.lorrelix.homeinn.view.RoundImageView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ActDetailActivity:BaseActivity() {

    /**
     * Assigned in onCreate before loadData runs; calling loadData earlier would throw because the
     * property is lateinit.
     */
    private lateinit var eventApi: EventAPIService

    /**
     * One callback instance serves every request; being inner, it reaches the activity's views and
     * eventInfo.
     */
    private val callback = EventDetailCallback()
    private var eventInfo: EventDetail? = null
    /**
     * Router launches supply the code under the extra key "eventcode", all other launches under
     * "event_code".
     */
    private var eventCode: String? = null
    private var fromPush = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The hasExtra check plus the false default means only an explicit true marks a router
        // launch.
        if (intent.hasExtra("from_router")
                && intent.getBooleanExtra("from_router", false)) {
            eventCode = intent.getStringExtra("eventcode")
            ActivityHelper.handleRouterIntent(this@ActDetailActivity)
        } else {
            eventCode = intent.getStringExtra("event_code")
        }
        fromPush = intent.getBooleanExtra("from_push", false)
        setContentView(R.layout.activity_act_detail)
        // The split stays invisible until loadFestivalProgress shows the loaded details.
        findViewById<View>(R.id.act_split).visibility = View.INVISIBLE
        eventApi = ApiFactory.create(EventAPIService::class.java)

        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        // The logo fills the width and its height is half of the screen width minus the padding
        // dimension, e.g. (1080 − 40) / 2 = 520 px.
        val logoParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (dm.widthPixels - resources.getDimensionPixelSize(R.dimen.act_padings)) / 2)
        findViewById<RoundImageView>(R.id.event_logo).layoutParams = logoParams
        // Without a code no request is made; the content and button are hidden and the activity
        // finishes at once.
        if (eventCode != null){
            loadData()
        }else{
            findViewById<Button>(R.id.event_goto).visibility = View.GONE
            findViewById<ScrollView>(R.id.content_main).visibility = View.GONE
            showStatus(STATUS_PROGRESS)
            finish()
        }

    }

    private fun loadFestivalProgress() {
        findViewById<View>(R.id.act_split).visibility = View.VISIBLE
        // The image load is skipped while finishing, but the text fields below are still filled.
        if (!isFinishing) {
            Glide.with(this)
                    .load(eventInfo!!.image)
                    .placeholder(
                            PlaceholderDrawable(
                                    ResourcesCompat.getDrawable(resources,
                                            R.drawable.default_app_icon, theme)
                                    , Color.parseColor("#cdcdcd")
                                    , TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.toFloat(), resources.displayMetrics)
                                    , 0.6f
                            )
                    )
                    .error(
                            PlaceholderDrawable(

                                    ResourcesCompat.getDrawable(resources,
                                            R.drawable.default_app_icon, theme)

                                    , Color.parseColor("#cdcdcd")
                                    , TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.toFloat(), resources.displayMetrics)
                                    , 0.6f
                            )
                    )
                    .into(findViewById<RoundImageView>(R.id.event_logo))
        }
        val festivalTitle = findViewById<TextView>(R.id.event_title)
        festivalTitle.text = eventInfo!!.title

        val groupTitle = findViewById<TextView>(R.id.event_desc)
        groupTitle.text = eventInfo!!.start_date + " - " + eventInfo!!.end_date

        val festivalDesc = findViewById<TextView>(R.id.event_detail)
        festivalDesc.text = eventInfo!!.detail

        // The join button appears only for a non-null, non-empty android_url; otherwise it is
        // removed from layout.
        if (eventInfo!!.android_url != null && eventInfo!!.android_url != "") {
            val jumpView = findViewById<Button>(R.id.event_goto)
            jumpView.visibility = View.VISIBLE
            findViewById<Button>(R.id.event_goto).text = getString(R.string.label_join_now)
            findViewById<Button>(R.id.event_goto).setOnClickListener {
                // The event title is force-unwrapped here, so a null title throws when the button
                // is tapped.
                Analytics.logEvent("main_hot_more_list_detial",
                        mapOf(
                                "event_id" to eventInfo!!.code,
                                "event_name" to eventInfo!!.title!!
                                )
                )
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("url_data", eventInfo!!.android_url)
                // WebViewActivity gets need_token only when redirect_type equals "oauth2"; any
                // other or null type sends just the URL.
                if (eventInfo!!.redirect_type != null) {
                    if (eventInfo!!.redirect_type == "oauth2") {
                        intent.putExtra("need_token", true)
                    }
                }
                startActivity(intent)
            }
        } else {
            findViewById<Button>(R.id.event_goto).visibility = View.GONE
        }

    }

    // Status codes: 1048709 content shown, 1048710 loading, 1048711 error, 1048712 error with server message
    override fun loadData() {
        findViewById<Button>(R.id.event_goto).visibility = View.GONE
        findViewById<ScrollView>(R.id.content_main).visibility = View.GONE
        showStatus(STATUS_PROGRESS)
        // A local copy shadows the field; a null or empty field code results in a request with an
        // empty string.
        var eventCode = ""
        if (this.eventCode != null && this.eventCode?.length != 0) {
            eventCode = this.eventCode!!
        }
        eventApi.getEventDetail(eventCode).enqueue(callback)

    }
    /**
     * Both callbacks first hide the content and the button, so a retry through loadData starts
     * from the same hidden state.
     */
    inner class EventDetailCallback : Callback<ApiResponse<EventDetail>> {
        override fun onFailure(call: Call<ApiResponse<EventDetail>>?, t: Throwable?) {
            findViewById<ScrollView>(R.id.content_main).visibility = View.GONE
            findViewById<Button>(R.id.event_goto).visibility = View.GONE
            showStatus(STATUS_ERROR_NETWORK)
        }

        override fun onResponse(call: Call<ApiResponse<EventDetail>>?, response: Response<ApiResponse<EventDetail>>?) {
            findViewById<ScrollView>(R.id.content_main).visibility = View.GONE
            findViewById<Button>(R.id.event_goto).visibility = View.GONE
            // The done status is set first and then overwritten by an error status in the else
            // branch.
            showStatus(STATUS_DONE)
            // Success needs an HTTP 2xx reply, result_code 0 and non-null data; a missing body
            // fails this check.
            if (response != null && response.isSuccessful && (response.body()?.result_code == 0 && response.body()?.data != null)) {

                eventInfo = response.body()?.data
                findViewById<ScrollView>(R.id.content_main).visibility = View.VISIBLE

                loadFestivalProgress()

            } else {
                val list = response?.body()?.result
                // With no server message the network error status is shown; a non-empty result is
                // passed as the message together with no_data_icon.
                if (list == null || list?.length == 0) {
                    showStatus(STATUS_ERROR_NETWORK)
                } else {
                    showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, response?.body()?.result, 0)
                }
            }

        }
    }
}
