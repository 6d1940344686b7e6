/*
 * Lets the user pick hotel rooms for an order on an indoor map and submits the choice. onCreate
 * checks the intent extras and then starts a chain: the building data downloads, the map loads in
 * downloadListener, and mapLoadListener matches each local database room to a map POI by room
 * number, colours it and opens the lowest matched floor. Map taps in onSelectedPoi and slot taps
 * in refreshSelectedSlots change the shared selectedRooms and roomsMap maps and save each room's
 * sel flag through helper. The confirm button posts the selection, and loadMode records which step
 * failed so loadData can retry that step.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.amap.api.im.data.IMDataManager
import com.amap.api.im.listener.DownloadStatusCode
import com.amap.api.im.listener.IMDataDownloadListener
import com.amap.api.im.listener.IMMapEventListener
import com.amap.api.im.listener.IMMapLoadListener
import com.amap.api.im.listener.MapLoadStatus
import com.amap.api.im.util.IMFloorInfo
import com.amap.api.im.util.IMLog
import com.amap.api.im.util.IMSearchResult
import com.amap.api.im.view.IMIndoorMapFragment
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.RoomItem
import com.lorrelix.homeinn.model.RoomOrderInfo
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.util.UserPrefs
import com.lorrelix.homeinn.activity.BaseActivity
import com.lorrelix.homeinn.dialog.HomeInnToastDialog as ToastHelper
import com.lorrelix.homeinn.db.RoomDbHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap

class RoomMapSelActivity: BaseActivity() {
    companion object {
        // 未选中颜色
        private var unselColor = "0x88E2904A"

        // 选中颜色
        private var selColor = "0x881B02D0"
    }

    private var roomInfo: RoomOrderInfo? = null
    private var orderCode: String? = null
    private var buildingId: String? = null
    /**
     * Set to 1 by a download failure and to 0 by a map load failure, so loadData restarts from the
     * step that failed.
     */
    private var loadMode = 0 // 0 是加载地图 1是下载数据

    /**
     * Read from the "sel_type" extra, with 0 as the default, and passed unchanged to
     * postSelectRoom.
     */
    private var selType = 0
    /**
     * Keyed by map POI id and filled in onMapLoadSuccess; only rooms found here react to map taps.
     */
    private val roomsMap: HashMap<String, RoomItem> = HashMap()
    /**
     * Keyed by each room's poi. A tap adds a room only while the size is below roomInfo.amount.
     */
    private val selectedRooms = HashMap<String, RoomItem>()

    private lateinit var helper: RoomDbHelper

    private lateinit var mDataManager: IMDataManager
    private lateinit var mIndoorMapFragment: IMIndoorMapFragment
    private lateinit var hotelApi: HotelAPIService
    private lateinit var toast: ToastHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildingId = intent.getStringExtra("building_id")
        roomInfo = intent.getSerializableExtra("room_info") as RoomOrderInfo?
        orderCode = intent.getStringExtra("order_code")
        selType = intent.getIntExtra("sel_type", 0)
        // Closes the screen before any layout is set, so later code can unwrap buildingId,
        // orderCode and roomInfo with !!.
        if (buildingId == null || buildingId!!.isEmpty() || orderCode == null || roomInfo == null) {
            finish()
            return
        }

        setContentView(R.layout.activity_room_map_sel)

        hotelApi = ApiFactory.create(HotelAPIService::class.java)

        // The amount sets how many slots show: 1 shows slot 1, 2 shows slots 1–2, and 3 or more
        // shows all three. With 0 no slot is shown.
        findViewById<FrameLayout>(R.id.sel_room_layout_1).visibility = if (roomInfo!!.amount > 0) View.VISIBLE else View.GONE
        findViewById<FrameLayout>(R.id.sel_room_layout_1).setOnClickListener {
            refreshSelectedSlots(it)
        }
        findViewById<FrameLayout>(R.id.sel_room_layout_2).visibility = if (roomInfo!!.amount >= 2) View.VISIBLE else View.GONE
        findViewById<FrameLayout>(R.id.sel_room_layout_2).setOnClickListener {
            refreshSelectedSlots(it)
        }
        findViewById<FrameLayout>(R.id.sel_room_layout_3).visibility = if (roomInfo!!.amount >= 3) View.VISIBLE else View.GONE
        findViewById<FrameLayout>(R.id.sel_room_layout_3).setOnClickListener {
            refreshSelectedSlots(it)
        }

        // There are three outcomes: nothing selected, fewer selected than roomInfo.amount (the
        // toast gives the shortfall), or a full selection, which is submitted.
        findViewById<Button>(R.id.self_sel_btn).setOnClickListener {
            MobclickAgent.onEvent(this, "room_select_confirm")
            if (selectedRooms.size <= 0) {
                toast.showRes(R.string.label_sel_room_tips)
            } else if (selectedRooms.size < roomInfo!!.amount) {
                toast.showText(getString(R.string.label_sel_room_not_tips, roomInfo!!.amount - selectedRooms.size))
            } else {
                showState(STATE_PROGRESS)

                // The three lists are built in the same loop, so the i-th entry of each describes
                // the same room. For example, rooms 301 and 302 on floor 3 give "301,302" and
                // "3,3". selectedRooms is not empty here, so each string ends with a comma that
                // substring can drop.
                var roomNums = ""
                var buildNums = ""
                var floorNums = ""
                for((_, r) in selectedRooms) {
                    roomNums = "$roomNums${r.number},"
                    buildNums = "$buildNums${r.building},"
                    floorNums = "$floorNums${r.floor},"
                }
                hotelApi.postSelectRoom(orderCode, roomNums.substring(0, roomNums.length - 1),
                        buildNums.substring(0, buildNums.length - 1), floorNums.substring(0, floorNums.length - 1),
                        selType, UserPrefs.getUserToken(), "android")
                        .enqueue(submitCallback)
            }
        }

        // toast is assigned after the click listeners are set; those listeners can only run once
        // onCreate has returned.
        IMLog.setDebug(false)
        toast = ToastHelper(this)
        mIndoorMapFragment = supportFragmentManager.findFragmentById(R.id.indoor_main_map_view) as IMIndoorMapFragment
        helper = RoomDbHelper(this)
        mDataManager = IMDataManager.getInstance()
        IMDataManager.setRequestTimeOut(5000)
        mIndoorMapFragment.setStyleDirectory("im_style")
        mIndoorMapFragment.hideAmapLogo()
        mIndoorMapFragment.setMapInclineEnable(false)
        mIndoorMapFragment.setMapEventListener(mapEventListener)

        // This starts the chain: a successful download calls loadMap, and mapLoadListener then
        // fills the rooms.
        showState(STATE_LOADING)
        mDataManager.downloadBuildingData(this, buildingId, downloadListener)
    }

    /**
     * Retry entry point: it reloads the map, or downloads the data again, depending on loadMode.
     */
    override fun loadData() {
        // 重新加载数据
        showState(STATE_LOADING)
        if (loadMode == 0) {
            mIndoorMapFragment.loadMap(buildingId, mapLoadListener)
        } else {
            mDataManager.downloadBuildingData(this, buildingId, downloadListener)
        }
    }

    /**
     * A non-null slot deselects the room in its tag by updating the map colour, the sel flag and
     * the database. An empty slot has a null tag, so the function returns at once. The three slots
     * are then redrawn from selectedRooms.
     */
    private fun refreshSelectedSlots(slot: View?) {
        if (slot != null) {
            val r = slot.tag as RoomItem? ?: return
            selectedRooms.remove(r.poi)
            r.sel = false
            helper.updateRoom(r)
            mIndoorMapFragment.setFeatureColor(r.poi, if (r.sel) selColor else unselColor)
            mIndoorMapFragment.refreshMap()
        }

        // The slot order follows HashMap iteration, not the order of selection. Only the first
        // three entries get a slot.
        val iterator = selectedRooms.values.iterator()
        val r1 = if (iterator.hasNext()) iterator.next() else null
        findViewById<TextView>(R.id.sel_room_1).text = r1?.number ?: ""
        findViewById<TextView>(R.id.sel_room_bg_1).visibility = if (r1 == null) View.GONE else View.VISIBLE
        findViewById<FrameLayout>(R.id.sel_room_layout_1).setBackgroundResource(if (r1 == null) 0 else R.drawable.room_selected_bg)
        findViewById<FrameLayout>(R.id.sel_room_layout_1).tag = r1

        val r2 = if (iterator.hasNext()) iterator.next() else null
        findViewById<TextView>(R.id.sel_room_2).text = r2?.number ?: ""
        findViewById<TextView>(R.id.sel_room_bg_2).visibility = if (r2 == null) View.GONE else View.VISIBLE
        findViewById<FrameLayout>(R.id.sel_room_layout_2).setBackgroundResource(if (r2 == null) 0 else R.drawable.room_selected_bg)
        findViewById<FrameLayout>(R.id.sel_room_layout_2).tag = r2

        val r3 = if (iterator.hasNext()) iterator.next() else null
        findViewById<TextView>(R.id.sel_room_3).text = r3?.number ?: ""
        findViewById<TextView>(R.id.sel_room_bg_3).visibility = if (r3 == null) View.GONE else View.VISIBLE
        findViewById<FrameLayout>(R.id.sel_room_layout_3).setBackgroundResource(if (r3 == null) 0 else R.drawable.room_selected_bg)
        findViewById<FrameLayout>(R.id.sel_room_layout_3).tag = r3
    }

    private val mapEventListener: RoomMapEventListener = RoomMapEventListener()
    /**
     * Only a double tap and POI selection are handled; every other gesture is ignored.
     */
    inner class RoomMapEventListener: IMMapEventListener {
        override fun onSingleTap(lng: Double, lat: Double) {

        }

        override fun onLongPress() {
        }

        override fun onInclineBegin() {
        }

        override fun onIncline(centerX: Float, centerY: Float, shoveAngle: Float) {
        }

        override fun onInclineEnd() {
        }

        override fun onScaleBegin() {
        }

        override fun onScale(focusX: Float, focusY: Float, scaleValue: Float) {
        }

        override fun onScaleEnd() {
        }

        override fun onTranslateBegin() {
        }

        override fun onTranslate(transX: Float, transY: Float) {
        }

        override fun onTranslateEnd() {
        }

        override fun onRotateBegin() {
        }

        override fun onRotate(centerX: Float, centerY: Float, rotateAngle: Float) {
        }

        override fun onRotateEnd() {
        }

        override fun onDoubleTap() {
            mIndoorMapFragment.zoomIn()
        }

        override fun onFrameDrawOver() {
        }

        override fun onMarkerClick(s: String) {
        }

        // Taps with an empty id are ignored. Only POIs with category "981003" that are also in
        // roomsMap toggle.
        override fun onSelectedPoi(poiId: String?) {
            if (poiId!!.isEmpty()) {
                return
            }
            val poi = mDataManager.searchByID(poiId)
            if (poi.catagory == "981003" && roomsMap[poiId] != null) {
                val r = roomsMap[poiId]!!
                var sel = r.sel
                // Once the selection is full, an unselected room stays unselected. For example,
                // with amount 2 and two rooms chosen, tapping a third shows the full toast.
                // Tapping a selected room still deselects it.
                if (selectedRooms.size >= roomInfo!!.amount && !sel) { // 不选且选满了
                    if (selectedRooms.size == roomInfo!!.amount) {
                        toast.showText(getString(R.string.label_sel_room_full_tips, roomInfo!!.amount))
                    }
                    sel = false
                } else {
                    sel = !r.sel
                }
                // The colour, the selectedRooms entry, the sel flag and the database row are all
                // updated from the same sel value.
                mIndoorMapFragment.setFeatureColor(poiId, if (sel) selColor else unselColor)
                if (sel) {
                    selectedRooms[roomsMap[poiId]!!.poi] = roomsMap[poiId]!!
                } else {
                    selectedRooms.remove(roomsMap[poiId]!!.poi)
                }
                roomsMap[poiId]!!.sel = sel
                helper.updateRoom(roomsMap[poiId]!!)
            }
            // Runs for every tap, including taps that are not rooms, so the slots always match
            // selectedRooms.
            refreshSelectedSlots(null)

        }

        override fun onFloorChange(floorNo: Int) {
        }
    }

    private val downloadListener = SelDownloadListener()
    inner class SelDownloadListener: IMDataDownloadListener {
        override fun onDownloadProgress(s: String, progress: Float) {
        }

        override fun onDownloadSuccess(s: String) {
            mIndoorMapFragment.loadMap(buildingId, mapLoadListener) // 下载完地图数据之后加载地图

        }

        // Sets loadMode to 1 so that a retry downloads the data again instead of only loading the
        // map.
        override fun onDownloadFailure(s: String, downloadStatusCode: DownloadStatusCode) {
            showState(STATE_ERROR, R.drawable.no_data_icon, "\u5730\u56fe\u6570\u636e\u52a0\u8f7d\u5931\u8d25,\u8bf7\u7a0d\u540e\u91cd\u8bd5", 0)
            loadMode = 1
        }
    }

    private val mapLoadListener = MapLoadListener()
    inner class MapLoadListener : IMMapLoadListener {
        override fun onMapLoadSuccess() {

            showState(STATE_PROGRESS)
            mIndoorMapFragment.initZoomView()
            mIndoorMapFragment.initPlottingScale()
            mIndoorMapFragment.initCompass()
            mIndoorMapFragment.initSwitchFloorToolBar()
            mIndoorMapFragment.showFloorView()

            // 999 means no room was matched. Otherwise this ends as the smallest floorNo that has
            // at least one matched room.
            var floorIndex = 999
            val floorInfos = mIndoorMapFragment.currentFloorInfoList as List<IMFloorInfo> // 获取所有楼层信息
            val ids1 = ArrayList<String>()
            val ids2 = ArrayList<String>()
            floorInfos.forEach { floorInfo ->
                val floorNumber = floorInfo.floorNona.replace("F", "")
                val rooms = helper.getFloorRooms(floorNumber) // 本地数据库中该楼层的房间信息

                rooms.forEach {
                    // Each result for the room number on this floor is linked to the room. If
                    // several match, it.poi keeps the last id, but every id still goes into
                    // roomsMap and into one colour list.
                    val results = mDataManager.searchByName(it.number, floorInfo.floorNo) as List<IMSearchResult>

                    results.forEach { r ->
                        // 根据房间号匹配地图内ID
                        it.poi = r.id

                        if (floorInfo.floorNo < floorIndex) { // 默认跳转到最小楼层
                            floorIndex = floorInfo.floorNo
                        }

                        // Rooms already marked sel in the database start out selected.
                        if (it.sel) { // 默认选中
                            ids2.add(r.id)
                            selectedRooms[it.poi] = it
                        } else {
                            ids1.add(r.id)
                        }
                        roomsMap[r.id] = it
                    }
                }
            }
            showState(STATE_CONTENT)
            refreshSelectedSlots(null)
            // Colours are applied in two batches after all floors have been scanned.
            mIndoorMapFragment.setFeatureColor(ids2, selColor)
            mIndoorMapFragment.setFeatureColor(ids1, unselColor)
            // The floor view switches only when at least one room was matched.
            if (floorIndex != 999) { // 默认跳转到最低层
                mIndoorMapFragment.showLocationOnFloorView(floorIndex)
                mIndoorMapFragment.switchFloorByFloorNo(floorIndex)
                mIndoorMapFragment.clearLocationOnFloorView()
            }
            // Warns when the local database has fewer rooms than the order needs.
            if (helper.getRoomCount() < roomInfo!!.amount) {
                toast.showRes(R.string.label_room_sel_not_enough)
            }

            mIndoorMapFragment.refreshMap()
        }

        // Sets loadMode to 0 so that a retry reloads the map without downloading the data again.
        override fun onMapLoadFailure(mapLoadStatus: MapLoadStatus) {
            showState(STATE_ERROR, R.drawable.no_data_icon, "\u5730\u56fe\u52a0\u8f7d\u5931\u8d25,\u8bf7\u7a0d\u540e\u91cd\u8bd5", 0)
            loadMode = 0
        }
    }

    private val submitCallback: SubmitCallback = SubmitCallback()
    /**
     * Both outcomes first call showState(STATE_CONTENT) to end the progress state that the confirm
     * button set.
     */
    inner class SubmitCallback: Callback<ApiResponse<Array<String>>> {
        override fun onResponse(call: Call<ApiResponse<Array<String>>>?, response: Response<ApiResponse<Array<String>>>?) {
            showState(STATE_CONTENT)
            if (response != null && response.isSuccessful) {
                // Success needs result_code 0 and a non-empty data array. The room numbers are
                // joined with spaces, so ["301","302"] becomes "301 302 ". Opening
                // SelResultActivity is the block passed to toast.show.
                if (response.body()?.result_code == 0 && response.body()?.data != null && response.body()?.data!!.isNotEmpty()) {
                    toast.show(response.body()?.result) {
                        var roomNums = ""
                        response.body()?.data!!.forEach {
                            roomNums = "$roomNums$it "
                        }
                        startActivity(Intent(this@RoomMapSelActivity, SelResultActivity::class.java).apply{
                            putExtra("room_num", roomNums)
                            val b = Bundle()
                            b.putSerializable("room_info", roomInfo as Serializable?)
                            putExtras(b)
                        })
                    }
                } else {
                    // Any other result code shows the server's result text.
                    toast.showText(response.body()?.result)
                }
            } else {
                toast.showRes(R.string.label_api_no_response)

            }
        }

        // A network failure or a failure before any response arrives shows the generic no-response
        // message.
        override fun onFailure(call: Call<ApiResponse<Array<String>>>?, t: Throwable?) {
            showState(STATE_CONTENT)
            toast.showRes(R.string.label_api_no_response)
        }

    }
}
