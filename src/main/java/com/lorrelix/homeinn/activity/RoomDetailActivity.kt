/*
 * Shows the details of one hotel room. onCreate reads the hotel code, room type and room name from
 * the launching intent, sizes the photo to the screen width, and then calls loadData. loadData
 * starts an asynchronous request. Its callback turns the outcome into a status through showStatus.
 * It then either fills the views through showRoomDetail or hides the content. The content scroll
 * view stays hidden from the moment a request starts until a successful result has filled it.
 */
package com.lorrelix.homeinn.activity

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.drawable.PlaceholderDrawable
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.RoomDetail

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RoomDetailActivity : BaseActivity() {
    /**
     * Photo height is width / 3 * 2 in integer math, so 1080 px gives 720 px, and 1081 px also
     * gives 720 px.
     */
    private val photoRatioWidth = 3
    private val photoRatioHeight = 2
    private var hotelCode: String = ""
    private var roomType: String = ""
    private var roomName: String = ""
    private lateinit var hotelApi: HotelAPIService
    private val roomDetailCallback = object: Callback<ApiResponse<RoomDetail>> {
        override fun onResponse(call: Call<ApiResponse<RoomDetail>>?, response: Response<ApiResponse<RoomDetail>>?) {
            val body = response?.body()
            if (response?.isSuccessful == true) {
                // A null body also lands in the else branch, because null never equals 0, and then
                // shows the fallback label.
                if (body?.result_code == 0) {
                    showRoomDetail(body.data)
                } else {
                    // The server's own result text is preferred when it is non-empty; otherwise a
                    // generic failure string is shown.
                    if (response.body()?.result?.isNotEmpty() == true) {
                        showStatus(STATUS_ERROR_SERVER, label = response.body()?.result)
                    } else {
                        showStatus(STATUS_ERROR_SERVER, label = getString(R.string.label_hotel_detail_get_failed))
                    }
                    showRoomDetail(null)
                }
            } else {
                // A non-2xx HTTP response shows the server error status with no custom label.
                showStatus(STATUS_ERROR_SERVER)
                showRoomDetail(null)
            }
        }

        override fun onFailure(call: Call<ApiResponse<RoomDetail>>?, t: Throwable?) {
            // Reached when the call could not complete or its body could not be converted.
            showStatus(STATUS_ERROR_NETWORK)
            showRoomDetail(null)
        }
    }
    /**
     * Filled by getMetrics in onCreate and read only there, to size the photo.
     */
    var metrics = DisplayMetrics()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_room_image)
        // Must be created before loadData, which onCreate calls last.
        hotelApi = ApiFactory.create(HotelAPIService::class.java, DataManager(this), true)
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(metrics)
        // Photo spans the screen width with a 3:2 aspect ratio
        findViewById<ImageView>(R.id.room_photo).layoutParams = LinearLayout.LayoutParams(metrics.widthPixels, metrics.widthPixels / photoRatioWidth * photoRatioHeight)
        findViewById<ImageView>(R.id.back_btn).setOnClickListener {
            finish()
        }
        intent.run {
            // The code and type read here are the request parameters that loadData sends, so they
            // must be set before loadData runs.
            hotelCode = getStringExtra("hotel_code")
            roomType = getStringExtra("room_type")
            roomName = getStringExtra("room_name")
            // The name comes from the intent, so it shows at once, before any detail arrives.
            findViewById<TextView>(R.id.tv_room_name).text = roomName
        }
        loadData()
    }

    override fun loadData() {
        showStatus(STATUS_PROGRESS)
        // Each load hides the previous content while the progress status is shown.
        findViewById<ScrollView>(R.id.content_layout).visibility = View.GONE
        hotelApi.getRoomDetail(hotelCode, roomType).enqueue(roomDetailCallback)
    }

    private fun showRoomDetail(roomDetail: RoomDetail?) {
        if (roomDetail == null) {
            findViewById<ScrollView>(R.id.content_layout).visibility = View.GONE
        } else {
            // Every failure path calls showRoomDetail(null), so a successful result is the only
            // way to reach STATUS_DONE.
            showStatus(STATUS_DONE)
            // Resets the scroll position so that freshly loaded content starts at the top.
            findViewById<ScrollView>(R.id.content_layout).scrollTo(0, 0)
            // The response can arrive after the user has closed the screen, so the image load is
            // skipped once the activity is finishing.
            if (!isFinishing)
                Glide.with(this).load(roomDetail.photo)
                        .placeholder(PlaceholderDrawable(ResourcesCompat.getDrawable(resources, R.drawable.default_app_icon, theme), Color.parseColor("#cdcdcd"),
                                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics), 0.65f))
                        .error(PlaceholderDrawable(ResourcesCompat.getDrawable(resources, R.drawable.default_app_icon, theme), Color.parseColor("#cdcdcd"),
                                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics), 0.65f))
                        .into(findViewById<ImageView>(R.id.room_photo))
            findViewById<TextView>(R.id.room_des_text).text = roomDetail.area
            findViewById<TextView>(R.id.bed_des_text).text = roomDetail.bed
            findViewById<TextView>(R.id.window_des_text).text = roomDetail.window
            findViewById<TextView>(R.id.people_des_text).text = roomDetail.people
            findViewById<TextView>(R.id.remark_des_text).text = roomDetail.remark
            // The facilities row is shown only for a non-empty value that differs from the literal
            // placeholder compared here; otherwise the whole row is hidden.
            if (!roomDetail.facilities.isNullOrEmpty() && roomDetail.facilities != "暂无") {
                findViewById<LinearLayout>(R.id.room_des_6_layout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.facilities_des_text).text = roomDetail.facilities
            } else {
                findViewById<LinearLayout>(R.id.room_des_6_layout).visibility = View.GONE
            }
            // The recommendation row follows the same rule as the facilities row.
            if (!roomDetail.recommendation.isNullOrEmpty() && roomDetail.recommendation != "暂无") {
                findViewById<LinearLayout>(R.id.room_des_7_layout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.rec_des_text).text = roomDetail.recommendation
            } else {
                findViewById<LinearLayout>(R.id.room_des_7_layout).visibility = View.GONE
            }
            // Content is revealed only after every field has been set.
            findViewById<ScrollView>(R.id.content_layout).visibility = View.VISIBLE
        }
    }

}
