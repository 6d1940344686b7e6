/*
 * Shows one trip entry, picked by the "id" and "kind" intent extras, and reloads its schedule from
 * TravelAPIService on every resume. onCreate checks the extras and wires the buttons. loadData
 * then picks the endpoint and the button visibility for the kind and enqueues a request. One of
 * three callbacks either fills TravelAdapter3 and calls setupList, or switches to an error state
 * through the inherited showStatus. Deleting goes through a confirmation dialog, a progress dialog
 * and DeleteCallback. Order screens opened with request code 789 that return RESULT_OK close this
 * screen as well.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.google.gson.JsonObject
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.TravelAdapter3
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.TravelAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.PlaneTravel
import com.lorrelix.homeinn.model.TrainTravel
import com.lorrelix.homeinn.util.Utils
import kotlinx.android.synthetic.main.activity_travel_detail.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TravelDetailActivity : BaseActivity() {

    /**
     * These are assigned in onCreate before the extras are checked, so onDestroy can still dismiss
     * toast and progress when onCreate finishes early.
     */
    private lateinit var toast: HomeInnToastDialog
    private lateinit var progress: HomeInnProgressDialog
    private lateinit var travelApi: TravelAPIService
    private lateinit var dataManager: DataManager
    private lateinit var travelAdapter: TravelAdapter3
    private lateinit var delDialog: HomeInnAlertDialog

    /**
     * Only the field matching kind ("tuniu_plane" or "tuniu_train") is assigned. Reading the other
     * one throws because it is an uninitialized lateinit.
     */
    private lateinit var plane: PlaneTravel
    private lateinit var train: TrainTravel

    private var isExternal = false
    /**
     * Both stay null until onCreate accepts the extras. After that they are non-null, which every
     * later `!!` on code and kind depends on.
     */
    private var code: String? = null
    private var kind: String? = null
    /**
     * Each callback is created once and reused by every enqueue, so the requests from repeated
     * resumes all report to the same instance.
     */
    private val scheduleCallback: ScheduleCallback = ScheduleCallback()
    private val tuniuCallback: TuniuCallback = TuniuCallback()
    private var deleteCallback = DeleteCallback()
    /**
     * The pending delete request is kept so onDestroy can cancel it.
     */
    private var deleteCall: Call<ApiResponse<Any>>? = null

    /**
     * Handles getSchedule results for "hotel", "plane" and "train". Only an HTTP success whose
     * body has result_code 0 and non-null data reaches the list. Every other case hides the list
     * and shows an error state.
     */
    private inner class ScheduleCallback : Callback<ApiResponse<JsonObject>> {
        override fun onResponse(call: Call<ApiResponse<JsonObject>>?, response: Response<ApiResponse<JsonObject>>?) {
            // STATUS_DONE clears the progress state first. The branches below may then replace it
            // with an error state.
            showStatus(STATUS_DONE)
            if (response != null && response.isSuccessful) {
                // For example, an HTTP 200 with result_code 1 takes the else branch and shows the
                // body's result text with no_data_icon.
                if (response.body()?.result_code == 0 && response.body()?.data != null) {
                    travelAdapter.setData(response.body()!!.data!!)
                    setupList()
                } else {
                    travel_rv.visibility = View.GONE
                    showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, response.body()?.result, 0)
                }
            } else {
                travel_rv.visibility = View.GONE
                showStatus(STATUS_ERROR_NETWORK)
            }
        }

        override fun onFailure(call: Call<ApiResponse<JsonObject>>?, t: Throwable?) {
            travel_rv.visibility = View.GONE
            showStatus(STATUS_ERROR_NETWORK)
        }

    }

    /**
     * Handles getTuniuSchedules results. The response data is combined with the train or plane
     * object that came from the intent. If the result code is non-zero or the data is null, only
     * STATUS_DONE is applied, and the list stays hidden from loadData.
     */
    private inner class TuniuCallback : Callback<ApiResponse<JsonObject>> {
        override fun onFailure(call: Call<ApiResponse<JsonObject>>?, t: Throwable?) {
            // Unlike ScheduleCallback this does not hide the list, because loadData has already
            // hidden it before enqueueing.
            showStatus(STATUS_ERROR_NETWORK)
        }

        override fun onResponse(call: Call<ApiResponse<JsonObject>>?, response: Response<ApiResponse<JsonObject>>?) {
            showStatus(STATUS_DONE)
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0 && response.body()?.data != null) {
                    if (kind == "tuniu_train") {
                        travelAdapter.setTrainData(response.body()!!.data!!, train)
                    } else if (kind == "tuniu_plane") {
                        travelAdapter.setPlaneData(response.body()!!.data!!, plane)
                    }
                    setupList()
                }
            }
        }
    }

    /**
     * Dismisses the progress dialog shown before the delete request and reports the outcome with a
     * toast.
     */
    private inner class DeleteCallback : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progress.dismiss()
            if (response != null && response.isSuccessful) {
                // result_code 0 means the entry was deleted: the server's message is shown and
                // onBackPressed leaves the screen. Any other code only shows the message.
                if (response.body()!!.result_code == 0) {
                    toast.show(response.body()!!.result)
                    onBackPressed()
                } else {
                    toast.show(response.body()!!.result)
                }
            } else {
                toast.show(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            // A cancelled call comes from onDestroy, which has already dismissed the dialogs, so
            // nothing more is done.
            if (call?.isCanceled == true) return
            progress.dismiss()
            toast.show(R.string.label_api_no_response)
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_travel_detail)

        dataManager = DataManager(this)
        travelApi = ApiFactory.create(TravelAPIService::class.java, dataManager, true)
        toast = HomeInnToastDialog(this)
        progress = HomeInnProgressDialog(this)
        delDialog = HomeInnAlertDialog(this)


        // The kind decides the endpoint, the visible buttons and the adapter mode. is_external
        // only affects whether the order detail button shows.
        val tempCode: String? = intent.getStringExtra("id")
        val tempType: String? = intent.getStringExtra("kind")
        isExternal = intent.getBooleanExtra("is_external", false)

        // A null or empty extra both become "", so the adapter always receives a non-null string.
        val formatedTripDate: String = intent.getStringExtra("formated_trip_date")?.takeUnless { it.isEmpty() } ?: ""

        // Only these five kinds are accepted. For example, kind "bus" or a missing id closes the
        // screen before any view or adapter is set up.
        if (tempCode.isNullOrEmpty() || (tempType != "hotel" && tempType != "plane" && tempType != "train" && tempType != "tuniu_train" && tempType != "tuniu_plane")) {
            finish()
            return
        }
        code = tempCode
        kind = tempType
        // The tuniu kinds need the serialized trip object, because loadData and the order detail
        // button read its order_code instead of code.
        if (kind == "tuniu_train") {
            train = intent.getSerializableExtra("train") as TrainTravel
        }
        if (kind == "tuniu_plane") {
            plane = intent.getSerializableExtra("plane") as PlaneTravel
        }

        // The adapter is built only after validation, so `kind!!` cannot fail here.
        travelAdapter = TravelAdapter3(this, kind!!, formatedTripDate)

        back_btn.setOnClickListener { onBackPressed() }
        del_btn.setOnClickListener {
            Analytics.track("travl_detail_del")
            delDialog.cancelable(true).cancelOutside(true)
                    .setContent(R.string.label_warning_delete_travel)
                    .setSecondButton(R.string.label_yes, View.OnClickListener {
                        progress.show()
                        // The call is stored through also before it is enqueued, so onDestroy can
                        // cancel it while it is still pending.
                        deleteCall = travelApi.postDeleteAgendas(dataManager.getToken(), code!!).also { it.enqueue(deleteCallback) }
                    })
                    .setFirstButton(R.string.label_cancel, null)
                    .show()

        }
        // This is only the initial state, and loadData resets it on every resume. For example,
        // "tuniu_train" with is_external true is hidden here but made visible again by loadData.
        if (isExternal || kind == "train" || kind == "plane") {
            order_detail_btn.visibility = View.GONE
        } else {
            order_detail_btn.visibility = View.VISIBLE
        }

        // Every branch starts its screen with request code 789, which onActivityResult checks.
        order_detail_btn.setOnClickListener {
            when (kind) {
                "tuniu_train" -> {
                    Analytics.track("travl_train_detail_orderdetail")
                    val intent = Intent(this@TravelDetailActivity, TuniuOrderDetailActivity::class.java)
                    intent.putExtra("order_code", train.order_code)
                    intent.putExtra("type", "train")
                    startActivityForResult(intent, 789)
                }
                "tuniu_plane" -> {
                    Analytics.track("travl_plane_detail_orderdetail")
                    val intent = Intent(this@TravelDetailActivity, TuniuOrderDetailActivity::class.java)
                    intent.putExtra("order_code", plane.order_code)
                    intent.putExtra("type", "plane")
                    startActivityForResult(intent, 789)
                }
                "hotel" -> {
                    Analytics.track("travl_hotel_detail_orderdetail")
                    val intent = Intent(this@TravelDetailActivity, OrderDetailActivity::class.java)
                    intent.putExtra("order_code", code)
                    intent.putExtra("is_has_cancel_btn", false)
                    startActivityForResult(intent, 789)
                }
                else -> {
                    val intent = Intent(this@TravelDetailActivity, OrderDetailActivity::class.java)
                    intent.putExtra("order_code", code)
                    startActivityForResult(intent, 789)
                }
            }


        }
        txt_title.text = getString(R.string.label_travel_detail)
    }

    /**
     * Because loading happens here rather than in onCreate, coming back from order, room or web
     * screens fetches fresh data.
     */
    override fun onResume() {
        super.onResume()
        loadData()
    }

    override fun loadData() {
        // The list stays hidden with a progress state until one of the callbacks decides what to
        // show.
        travel_rv.visibility = View.GONE
        showStatus(STATUS_PROGRESS)
        Utils.log(kind)
        when (kind) {
            "tuniu_train" -> {
                del_btn.visibility = View.GONE
                order_detail_btn.visibility = View.VISIBLE
                // Tuniu schedules are keyed by the intent object's order_code, and kind is sent
                // along as a request parameter.
                travelApi.getTuniuSchedules(train.order_code!!, dataManager.getToken(), kind!!).enqueue(tuniuCallback)
            }
            "tuniu_plane" -> {
                del_btn.visibility = View.GONE
                order_detail_btn.visibility = View.VISIBLE
                travelApi.getTuniuSchedules(plane.order_code!!, dataManager.getToken(), kind!!)
                        .enqueue(tuniuCallback)
            }
            "hotel" -> {
                // Hotel entries cannot be deleted here. The order detail button depends only on
                // isExternal.
                del_btn.visibility = View.GONE
                if (isExternal) {
                    order_detail_btn.visibility = View.GONE
                } else {
                    order_detail_btn.visibility = View.VISIBLE
                }
                travelApi.getSchedule(code!!, dataManager.getToken()).enqueue(scheduleCallback)
            }
            else -> {
                // Only "plane" and "train" reach this branch. They can be deleted but have no
                // order detail button.
                order_detail_btn.visibility = View.GONE
                del_btn.visibility = View.VISIBLE
                travelApi.getSchedule(code!!, dataManager.getToken()).enqueue(scheduleCallback)
            }
        }
    }

    /**
     * Called by both data callbacks after the adapter has its data. Each setter returns the
     * adapter, so the chain ends by attaching it to travel_rv with pull refresh and load-more
     * turned off.
     */
    private fun setupList() {
        travel_rv.visibility = View.VISIBLE
        travel_rv.setPullLoadMoreEnable(false)
        travel_rv.setPullRefreshEnable(false)
        travel_rv.layoutManager = LinearLayoutManager(this)
        travel_rv.adapter = travelAdapter.setOnServiceClick {
            val map = HashMap<String, Any?>()
            map.put("extra_code", it!!.desc)
            map.put("extra_name", it.name)
            Analytics.track("travl_hotel_detail_service")

            // A web view opens only when android_url is non-empty. A redirect_type of "oauth2"
            // also asks WebViewActivity for the token.
            if (!it.android_url.isNullOrEmpty()) {
                val intent = Intent(this@TravelDetailActivity, WebViewActivity::class.java)
                intent.putExtra("url_data", it.android_url)
                intent.putExtra("web_title", it.name)
                if (it.redirect_type == "oauth2") {
                    intent.putExtra("need_token", true)
                }
                startActivity(intent)
            }
        }.setOnMapClick {
            val intent = Intent(this@TravelDetailActivity, MapActivity::class.java)

            Analytics.track("travl_hotel_detail_map")

            // The map screen gets the hotel's coordinates plus its code, name and address for
            // display.
            intent.putExtra("lat", it.lat)
            intent.putExtra("lng", it.lng)
            intent.putExtra("hotel_code", it.hotel_code)
            intent.putExtra("hotel_name", it.hotel_name)
            intent.putExtra("hotel_address", it.address)
            startActivity(intent)

        }.setOnSelectRoomClick { it, type ->
            Analytics.track("travl_hotel_detail_operation", mapOf(
                    "button_name" to "自助选房"
            ))
            val intent = Intent(this@TravelDetailActivity, RoomListSelActivity::class.java)
            intent.putExtra("sel_type", type)
            intent.putExtra("order_code", it.order_code)
            intent.putExtra("sel_amount", it.amount)
            intent.putExtra("order_status", it.order_status)
            // A null must_pay or can_zizhu is passed as false.
            intent.putExtra("must_pay", it.must_pay?:false)
            intent.putExtra("has_machine", it.can_zizhu?:false)
            startActivity(intent)
        }.setOnCheckOutClick {
            Analytics.track("travl_hotel_detail_operation", mapOf(
                    "button_name" to "自助退房"
            ))
            val map = HashMap<String, String>()
            map.put("extra_type", "I")
            val intent = Intent(this@TravelDetailActivity, WebViewActivity::class.java)
            intent.putExtra("web_title", getString(R.string.title_room_quit))
            // This handler reads check_out with `!!`, so the adapter has to supply a non-null
            // check_out for this click.
            intent.putExtra("need_token", it.check_out!!.redirect_type == "oauth2")
            intent.putExtra("show_more", false)
            intent.putExtra("url_data", it.check_out!!.android_url)
            startActivity(intent)
        }.setOnRoomControlClick {
            Analytics.track("travl_hotel_detail_operation", mapOf(
                    "button_name" to "智能客房"
            ))
            val intent = Intent(this@TravelDetailActivity, WebViewActivity::class.java)
            // The safe calls mean a null room_control opens the web view with a null url and
            // need_token false.
            intent.putExtra("need_token", it?.room_control?.redirect_type == "oauth2")
            intent.putExtra("url_data", it?.room_control?.android_url)
            intent.putExtra("web_title", getString(R.string.label_trip_ai))
            startActivity(intent)
        }.setOnRewardClick {
            Analytics.track("travl_hotel_detail_operation", mapOf(
                    "button_name" to "打赏"
            ))
            val intent = Intent(this@TravelDetailActivity, WebViewActivity::class.java)
            intent.putExtra("need_token", it.reward!!.redirect_type == "oauth2")
            intent.putExtra("web_title", it.reward!!.title)
            intent.putExtra("url_data", it.reward!!.android_url)
            startActivity(intent)
        }.setOnCheckoutBillClick {
            val intent = Intent(this@TravelDetailActivity, OrderCheckoutActivity::class.java)
            intent.putExtra("order_code", it.order_code)
            intent.putExtra("hotel_code", it.hotel_code)
            // A missing checkout_bill_info is treated as not closed.
            intent.putExtra("closed", it.checkout_bill_info?.closed ?: false)
            startActivity(intent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When an order screen opened from this one returns RESULT_OK, this detail screen is
        // closed as well.
        if (requestCode == 789 && resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling makes DeleteCallback.onFailure return early, so the already dismissed dialogs
        // are not touched again.
        deleteCall?.cancel()
        toast.dismiss()
        progress.dismiss()
    }
}
