/*
 * Full-screen dialog that fetches one room's details through HotelAPIService and switches between
 * progress, content and no-data layouts. show stores the hotel code and room type, then loadData
 * shows the progress layout and enqueues detailCallBack. The callback sorts the reply into
 * success, an error code with a message, or no response, and every branch ends in setRoomDetail.
 * That method fills the content views or shows the no-data layout, and it always hides the
 * progress layout. The retry button runs loadData again with the stored code and room type.
 */
package com.lorrelix.homeinn.dialog

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.dialog.HomeInnViewDialog as BaseDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.RoomDetail
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RoomDetailDialog(con: Context, theme: Int = R.style.FullDialog_Bottom, api: HotelAPIService) : BaseDialog(con, theme) {

    private val hotelApi: HotelAPIService = api
    private val view: View
    /**
     * Stored by show so that a retry resends the same request; null arguments become empty
     * strings.
     */
    private var hotelCode: String = ""
    private var roomType: String = ""
    /**
     * Built once in init and reused by every request, so a late reply from an earlier request
     * updates the same views.
     */
    private val detailCallBack: Callback<ApiResponse<RoomDetail>>

    /**
     * Width and height ratio for the photo area, applied to the screen width.
     */
    private val defaultWidth = 3
    private val defaultHeight = 2

    init {

        setFullStyle()
        view = LayoutInflater.from(mContext).inflate(R.layout.dialog_room_image, null, false)

        setCanceledOnTouchOutside(true)
        setContentViews(view)

        val retry = view.findViewById<View>(R.id.retry_btn)
        // The retry button is made visible up front, so it shows along with the no-data layout.
        retry.visibility = View.VISIBLE
        view.findViewById<View>(R.id.retry_btn).setOnClickListener({ _ ->
            loadData()
        })

        val imgLayout = view.findViewById<View>(R.id.room_photo_layout)
        // Height is computed as width / 3 * 2 in integer math: 1080 px gives 720, and 1081 px also
        // gives 720 because the division truncates first.
        imgLayout.layoutParams = LinearLayout.LayoutParams(metrics.widthPixels, metrics.widthPixels / defaultWidth * defaultHeight)

        view.findViewById<View>(R.id.btn_back).setOnClickListener({ _ ->
            dismiss()
        })

        detailCallBack = object : Callback<ApiResponse<RoomDetail>> {
            override fun onResponse(call: Call<ApiResponse<RoomDetail>>?, response: Response<ApiResponse<RoomDetail>>?) {
                if (response != null && response.isSuccessful()) {
                    // Success needs both a body and a result_code of 0. A success with null data
                    // still reaches the no-data layout, but the notice text and icon are left as
                    // earlier calls set them.
                    if (response.body() != null && response.body()!!.result_code == 0) {
                        setRoomDetail(response.body()?.data)
                    } else {
                        (view.findViewById<View>(R.id.no_data_icon) as ImageView).setImageResource(R.drawable.no_data_icon)
                        val result = response.body()?.result
                        // An empty or missing server message falls back to the generic failure
                        // string.
                        if (result == null || result.length == 0) {
                            (view.findViewById<View>(R.id.notice_text) as TextView).setText(mContext.getString(R.string.label_hotel_detail_get_failed))
                        } else {
                            (view.findViewById<View>(R.id.notice_text) as TextView).setText(result)
                        }
                        setRoomDetail(null)
                    }
                } else {
                    (view.findViewById<View>(R.id.notice_text) as TextView).setText(mContext.getString(R.string.label_api_no_response))
                    (view.findViewById<View>(R.id.no_data_icon) as ImageView).setImageResource(R.drawable.no_network_icon)
                    setRoomDetail(null)
                }
            }

            // Transport failures take the same path as a missing response.
            override fun onFailure(call: Call<ApiResponse<RoomDetail>>?, t: Throwable?) {
                (view.findViewById<View>(R.id.notice_text) as TextView).setText(mContext.getString(R.string.label_api_no_response))
                (view.findViewById<View>(R.id.no_data_icon) as ImageView).setImageResource(R.drawable.no_network_icon)
                setRoomDetail(null)
            }
        }

    }

    fun show(code: String?, room: String?) {
        this.hotelCode = code ?: ""
        this.roomType = room ?: ""
        loadData()
        // The request is enqueued before the dialog is shown, so the progress layout is set when
        // the dialog appears.
        super.show()
    }

    private fun loadData() {
        val progress = view.findViewById<View>(R.id.progress_layout)
        progress.visibility = View.VISIBLE

        val content = view.findViewById<View>(R.id.content_layout)
        content.visibility = View.GONE

        val noData = view.findViewById<View>(R.id.no_data_layout)
        noData.visibility = View.GONE

        // Asynchronous: the result arrives later in detailCallBack, and this method returns at
        // once.
        hotelApi.getRoomDetail(hotelCode, roomType).enqueue(detailCallBack)

    }

    private fun setRoomDetail(detail: RoomDetail?) {

        if (detail == null) {
            val noData = view.findViewById<View>(R.id.no_data_layout)
            noData.visibility = View.VISIBLE
            val content = view.findViewById<View>(R.id.content_layout)
            content.visibility = View.GONE
        } else {

            val noData = view.findViewById<View>(R.id.no_data_layout)
            noData.visibility = View.GONE

            // Resets the scroll position so a reused dialog opens at the top of the new room.
            view.findViewById<View>(R.id.content_layout).scrollTo(0,0)

            val act = mContext as Activity?
            if (act != null && !act.isFinishing) {
                val glide = Glide.with(act)
                glide.load(detail.photo).into(view.findViewById<View>(R.id.image_view) as ImageView)
            }

            (view.findViewById<View>(R.id.area_text) as TextView).setText(detail.area)
            (view.findViewById<View>(R.id.bed_text) as TextView).setText(detail.bed)
            (view.findViewById<View>(R.id.window_text) as TextView).setText(detail.window)
            (view.findViewById<View>(R.id.people_text) as TextView).setText(detail.people)

            (view.findViewById<View>(R.id.layout) as TextView).setText(detail.remark)

            // Optional sections: the facilities and recommendation rows are hidden when their text
            // is null or empty.
            if (detail.facilities.isNullOrEmpty()) {
                view.findViewById<View>(R.id.room_des_6_layout).visibility = View.GONE
            } else {
                view.findViewById<View>(R.id.room_des_6_layout).visibility = View.VISIBLE
                (view.findViewById<View>(R.id.facilities_text) as TextView).setText(detail.facilities)
            }

            if (detail.recommendation.isNullOrEmpty()) {
                view.findViewById<View>(R.id.room_des_7_layout).visibility = View.GONE
            } else {
                view.findViewById<View>(R.id.room_des_7_layout).visibility = View.VISIBLE
                (view.findViewById<View>(R.id.recommend_text) as TextView).setText(detail.recommendation)
            }

            val content = view.findViewById<View>(R.id.content_layout)
            content.visibility = View.VISIBLE
        }

        // Runs in both branches, so the spinner never stays after a reply.
        val progress = view.findViewById<View>(R.id.progress_layout)
        progress.visibility = View.GONE

    }

}
