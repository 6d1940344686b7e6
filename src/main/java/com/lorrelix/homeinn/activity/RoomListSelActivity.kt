/*
 * Lets the user pick rooms for an order, then hands the picks on, either back to the caller or
 * forward to RoomContactActivity. loadData asks HotelAPIService for the order's selectable rooms,
 * and roomCallback stores them through RoomDbHelper. RoomGroupAdapter reads them back per building
 * and floor under the four filter flags. selectedRooms is the in-memory selection. It is rebuilt
 * from the database on resume and after a load, kept in step by row taps and slot taps, and drawn
 * into at most five slots by updateSelectedRooms. The database must be opened in onCreate before
 * onResume or any callback queries it.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v4.content.res.ResourcesCompat
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.db.RoomDbHelper
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.SelRoom
import com.lorrelix.homeinn.util.ActivityHelper
import com.lorrelix.homeinn.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Reads its order data from the intent, shows the order's rooms in expandable building/floor
 * groups, and submits the chosen rooms as a JSON string built from the selection.
 */
class RoomListSelActivity : BaseActivity() {

    /**
     * Order identifier; when it is null the activity finishes straight away in onCreate.
     */
    private var orderCode: String? = null
    /**
     * Number of rooms the user must pick; it caps row selection and decides how many of the five
     * slots are visible.
     */
    private var roomAmount = 0
    // 选房类型，调房时为 1
    private var selType: Int = 0
    /**
     * Filled from the response's building_id, or "" when that key is missing or not a primitive.
     */
    private var buildingId: String? = null

    /**
     * Opened in onCreate; it holds the room rows and their sel flags for the adapter and for the
     * selection map.
     */
    private lateinit var dbHelper: RoomDbHelper
    private lateinit var adapter: RoomGroupAdapter
    private lateinit var hotelApi: HotelAPIService
    private lateinit var inflater: LayoutInflater
    private lateinit var dataManager: DataManager

    /**
     * Four independent filter flags, each passed to every RoomDbHelper query in reloadGroups;
     * toggling any one of them rebuilds the list.
     */
    private var windowFilterOn = false
    private var smokeFilterOn = false
    private var filterOn = false
    private var communityFilterOn = false

    /**
     * Selected rooms keyed by room _id converted to Int; slot display sorts them by number, so
     * insertion order does not matter there.
     */
    private var selectedRooms: HashMap<Int, SelRoom> = LinkedHashMap()
    private var toastDialog: HomeInnToastDialog? = null
    /**
     * contact_info array from the last successful response, or empty; it is passed through
     * unchanged as contact_data when the user submits.
     */
    private var contactArray: JsonArray = JsonArray()

    /**
     * Two intent shapes are accepted: router launches carry string extras, while direct launches
     * carry typed extras under other keys.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent.hasExtra("from_router") && intent.getBooleanExtra("from_router", false)) {
            orderCode = intent.getStringExtra("ordercode")
            // roomamount arrives as a string, so it must parse as a decimal integer, otherwise
            // Integer.parseInt throws.
            roomAmount = if (intent.hasExtra("roomamount")) Integer.parseInt(intent.getStringExtra("roomamount")) else 0
            //判断是否调房
            if (intent.hasExtra("isagainchooseroom")) {
                val isagainchooseroom = intent.getStringExtra("isagainchooseroom")
                // Only a string that Boolean.parseBoolean reads as true (case-insensitive "true")
                // gives selType 1; any other value, or a missing key, leaves 0.
                selType = if (isagainchooseroom != null && java.lang.Boolean.parseBoolean(isagainchooseroom)) 1 else 0
            }
            ActivityHelper.prepareRouterActivity(this)
        } else {
            orderCode = intent.getStringExtra("order_code")
            roomAmount = intent.getIntExtra("sel_amount", 0)
            selType = intent.getIntExtra("sel_type", 0)
        }

        // Returns before the layout, database and adapter are set up, so no code below may run for
        // an intent without an order code.
        if (orderCode == null) {
            finish()
            return
        }
        setContentView(R.layout.activity_room_sel)

        dbHelper = RoomDbHelper(this)
        dbHelper.open()
        adapter = RoomGroupAdapter()
        toastDialog = HomeInnToastDialog(this)
        inflater = LayoutInflater.from(this)

        dataManager = DataManager(this)
        hotelApi = ApiFactory.create(HotelAPIService::class.java, dataManager, true)

        // Each of the four filter buttons follows the same pattern: flip its flag, mark the button
        // selected, show or hide its matching filter_text label copying the button's text, swap
        // the text colour, and reload the groups.
        findViewById<TextView>(R.id.filter_fuck).setOnClickListener { v ->
            filterOn = !filterOn
            v.isSelected = filterOn
            adapter.reloadGroups()
            if (!filterOn) {
                findViewById<TextView>(R.id.filter_text_1).visibility = View.GONE
                findViewById<TextView>(R.id.filter_fuck).setTextColor(ResourcesCompat.getColor(resources,
                        R.color.special_text_chk, theme))
            } else {
                findViewById<TextView>(R.id.filter_text_1).visibility = View.VISIBLE
                findViewById<TextView>(R.id.filter_text_1).text = findViewById<TextView>(R.id.filter_fuck).text
                findViewById<TextView>(R.id.filter_fuck).setTextColor(ResourcesCompat.getColor(resources,
                        R.color.white_text_color, theme))
            }
        }

        findViewById<TextView>(R.id.filter_window).setOnClickListener { v ->
            windowFilterOn = !windowFilterOn
            v.isSelected = windowFilterOn
            if (!windowFilterOn) {
                findViewById<TextView>(R.id.filter_text_2).visibility = View.GONE
                findViewById<TextView>(R.id.filter_window).setTextColor(ResourcesCompat.getColor(resources,
                        R.color.special_text_chk, theme))
            } else {
                findViewById<TextView>(R.id.filter_text_2).visibility = View.VISIBLE
                findViewById<TextView>(R.id.filter_text_2).text = findViewById<TextView>(R.id.filter_window).text
                findViewById<TextView>(R.id.filter_window).setTextColor(ResourcesCompat.getColor(resources,
                        R.color.white_text_color, theme))
            }
            adapter.reloadGroups()
        }

        findViewById<TextView>(R.id.filter_smoke).setOnClickListener { v ->
            smokeFilterOn = !smokeFilterOn
            v.isSelected = smokeFilterOn
            if (!smokeFilterOn) {
                findViewById<TextView>(R.id.filter_text_3).visibility = View.GONE
                findViewById<TextView>(R.id.filter_smoke).setTextColor(ResourcesCompat.getColor(resources,
                        R.color.special_text_chk, theme))
            } else {
                findViewById<TextView>(R.id.filter_text_3).visibility = View.VISIBLE
                findViewById<TextView>(R.id.filter_text_3).text = findViewById<TextView>(R.id.filter_smoke).text
                findViewById<TextView>(R.id.filter_smoke).setTextColor(ResourcesCompat.getColor(resources,
                        R.color.white_text_color, theme))
            }
            adapter.reloadGroups()
        }

        findViewById<TextView>(R.id.filter_community).setOnClickListener { v ->
            communityFilterOn = !communityFilterOn
            v.isSelected = communityFilterOn
            if (!communityFilterOn) {
                findViewById<TextView>(R.id.filter_text_4).visibility = View.GONE
                findViewById<TextView>(R.id.filter_community).setTextColor(ResourcesCompat.getColor(resources,
                        R.color.special_text_chk, theme))
            } else {
                findViewById<TextView>(R.id.filter_text_4).visibility = View.VISIBLE
                findViewById<TextView>(R.id.filter_text_4).text = findViewById<TextView>(R.id.filter_community).text
                findViewById<TextView>(R.id.filter_community).setTextColor(ResourcesCompat.getColor(resources,
                        R.color.white_text_color, theme))
            }
            adapter.reloadGroups()
        }

        // Submission needs at least roomAmount picks. For example, with roomAmount 3 and one pick,
        // the toast reports 2 rooms still missing.
        findViewById<Button>(R.id.self_sel_btn).setOnClickListener {
            if (selectedRooms.size <= 0) {
                toastDialog!!.show(R.string.label_sel_room_tips)
            } else {
                if (selectedRooms.size < roomAmount) {
                    toastDialog!!.show(getString(R.string.label_sel_room_not_tips, roomAmount - selectedRooms.size))
                } else {
                    // Request body shape: order_code, type as the string form of selType, checkin
                    // fixed at "0", and room_infos with code, building and floor for each pick.
                    val root = JsonObject()
                    root.addProperty("order_code", orderCode)

                    val jsonRooms = JsonArray()

                    for (room in selectedRooms.values) {
                        val roomInfo = JsonObject()
                        roomInfo.addProperty("code", room.number)
                        roomInfo.addProperty("building", room.building)
                        roomInfo.addProperty("floor", room.floor)
                        jsonRooms.add(roomInfo)
                    }

                    root.addProperty("type", selType.toString())
                    root.addProperty("checkin", "0")
                    root.add("room_infos", jsonRooms)

                    // When the caller asked for contact_sel, the JSON goes back as the activity
                    // result and the screen closes. Otherwise RoomContactActivity is started with
                    // it.
                    if (intent.getBooleanExtra("contact_sel", false)) {
                        val intent = Intent()
                        intent.putExtra("room_data", root.toString())
                        intent.putExtra("contact_data", contactArray.toString())
                        setResult(Activity.RESULT_OK, intent)
                        this.onBackPressed()
                    } else {
                        val intent = Intent(this, RoomContactActivity::class.java)
                        intent.putExtra("room_data", root.toString())
                        intent.putExtra("contact_data", contactArray.toString())
                        intent.putExtra("order_code", orderCode)
                        intent.putExtra("order_status", getIntent().getStringExtra("order_status"))
                        intent.putExtra("must_pay", getIntent().getBooleanExtra("must_pay", false))
                        intent.putExtra("has_machine", getIntent().getBooleanExtra("has_machine", false))

                        // getIntent() here is this activity's launch intent, since the local
                        // intent shadows it. Its extras are copied last, so any incoming key with
                        // the same name replaces a value put above.
                        intent.putExtras(getIntent())

                        startActivity(intent)
                    }

                }

            }
        }

        findViewById<ListView>(R.id.room_list).adapter = adapter

        // Slots are shown up to roomAmount. With roomAmount 3, slots 1 to 3 are visible and 4 and
        // 5 are gone; any amount above 5 still shows only five.
        findViewById<FrameLayout>(R.id.sel_room_layout_1).visibility = if (roomAmount >= 1) View.VISIBLE else View.GONE
        // Tapping a slot removes the room stored in its tag; an empty slot has a null tag and
        // nothing happens.
        findViewById<FrameLayout>(R.id.sel_room_layout_1).setOnClickListener { view -> updateSelectedRooms(view) }
        findViewById<FrameLayout>(R.id.sel_room_layout_2).visibility = if (roomAmount >= 2) View.VISIBLE else View.GONE
        findViewById<FrameLayout>(R.id.sel_room_layout_2).setOnClickListener { view -> updateSelectedRooms(view) }
        findViewById<FrameLayout>(R.id.sel_room_layout_3).visibility = if (roomAmount >= 3) View.VISIBLE else View.GONE
        findViewById<FrameLayout>(R.id.sel_room_layout_3).setOnClickListener { view -> updateSelectedRooms(view) }
        findViewById<FrameLayout>(R.id.sel_room_layout_4).visibility = if (roomAmount >= 4) View.VISIBLE else View.GONE
        findViewById<FrameLayout>(R.id.sel_room_layout_4).setOnClickListener { view -> updateSelectedRooms(view) }
        findViewById<FrameLayout>(R.id.sel_room_layout_5).visibility = if (roomAmount >= 5) View.VISIBLE else View.GONE
        findViewById<FrameLayout>(R.id.sel_room_layout_5).setOnClickListener { view -> updateSelectedRooms(view) }

        loadData()
    }

    /**
     * Rebuilds the list and reloads the selection from the database each time the screen returns,
     * so sel flags saved by row taps reappear after leaving and coming back.
     */
    override fun onResume() {
        super.onResume()
        adapter.reloadGroups()
        selectedRooms = dbHelper.getSelectedRooms()
        updateSelectedRooms(null)
    }

    /**
     * Hides content and shows progress until roomCallback reports one of its outcomes.
     * roomCallback is a property initialised at construction, so it already exists when onCreate
     * calls this.
     */
    override fun loadData() {
        findViewById<LinearLayout>(R.id.main_content).visibility = View.GONE
        showStatus(STATUS_PROGRESS)

        hotelApi.getSelectRoom(orderCode, selType, dataManager.token, "android").enqueue(roomCallback)
    }

    private val roomCallback = object : Callback<ApiResponse<JsonObject>> {

        // Outcomes in order: HTTP failure gives a network error, a bad or empty body gives a
        // server error with the server's message, no rooms gives the no-data state, too few rooms
        // for roomAmount gives the not-enough message, and only otherwise the list is shown.
        override fun onResponse(call: Call<ApiResponse<JsonObject>>, response: Response<ApiResponse<JsonObject>>?) {
            showStatus(STATUS_DONE)

            if (response?.isSuccessful != true) {
                findViewById<LinearLayout>(R.id.main_content).visibility = View.GONE
                showStatus(STATUS_ERROR_NETWORK)
                return
            }

            val body = response.body()

            if (body == null || body.result_code != 0 || body.data == null) {
                findViewById<LinearLayout>(R.id.main_content).visibility = View.GONE
                showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, body?.result, 0)
                return
            }

            // building_id has to be a JSON primitive to be read as a string; an object or array
            // there falls back to "".
            buildingId = if (body.data!!.has("building_id") && body.data!!["building_id"].isJsonPrimitive) body.data!!["building_id"].asString else ""

            val rooms = Utils.parseRooms(body.data)

            contactArray = (if (body.data!!.has("contact_info") && body.data!!["contact_info"].isJsonArray) body.data!!["contact_info"].asJsonArray else null) ?: JsonArray()

            // A null or empty room list shows the server's result text as the no-data message.
            if (rooms == null || rooms.size <= 0) {
                findViewById<LinearLayout>(R.id.main_content).visibility = View.GONE
                showStatus(STATUS_ERROR_NODATA, R.drawable.no_data_icon, body.result)
            } else {
                // The order cannot be served when the listing has fewer rooms than required; for
                // example, 2 rooms for a roomAmount of 3 shows the not-enough message instead of
                // the list.
                if (rooms.size < roomAmount) {
                    findViewById<LinearLayout>(R.id.main_content).visibility = View.GONE
                    showStatus(STATUS_ERROR_NODATA, R.drawable.no_data_icon, getString(R.string.label_room_sel_not_enough))
                } else {
                    // Rooms are stored before the selection is read back, so any sel flags kept
                    // for these rooms show up in selectedRooms and the slots.
                    dbHelper.saveRooms(rooms, orderCode!!)
                    selectedRooms = dbHelper.getSelectedRooms()
                    updateSelectedRooms(null)
                    adapter.reloadGroups()

                    findViewById<LinearLayout>(R.id.main_content).visibility = View.VISIBLE
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<JsonObject>>, t: Throwable) {
            findViewById<LinearLayout>(R.id.main_content).visibility = View.GONE
            showStatus(STATUS_ERROR_NETWORK)
        }
    }

    /**
     * With a view, first deselects the room held in that slot's tag in the map, the database and
     * the list. Then, in every case, it redraws all five slots from the current selection.
     */
    private fun updateSelectedRooms(room_view: View?) {
        if (room_view != null) {
            val room = room_view.tag as SelRoom? ?: return

            // The map key is _id as Int, the same key used by row taps, so a room selected from
            // the list is removed here.
            selectedRooms.remove(room._id.toInt())
            room.sel = false
            dbHelper.updateRoom(room)
            // The list is reloaded because the row's checker image only changes through getView;
            // it also re-expands every group, as reloadGroups does.
            adapter.reloadGroups()
        }

        // Picks are sorted by room number as text, so "1002" comes before "302". The first five
        // fill the slots in that order and any beyond five are not shown.
        val it = selectedRooms.values.sortedWith(RoomNumberComparator()).iterator()
        val room1 = if (it.hasNext()) it.next() else null
        val room2 = if (it.hasNext()) it.next() else null
        val room3 = if (it.hasNext()) it.next() else null
        val room4 = if (it.hasNext()) it.next() else null
        val room5 = if (it.hasNext()) it.next() else null

        // An empty slot shows the placeholder text on a dashed background with no right padding. A
        // filled slot shows the room number with 30 px right padding, a visible sel_room_bg and a
        // blue background.
        findViewById<TextView>(R.id.sel_room_1).text = if (room1 == null) "选房" else room1.number
        findViewById<View>(R.id.sel_room_bg_1).visibility = if (room1 == null) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.sel_room_1).setPadding(0, 0, if (room1 == null) 0 else 30, 0)
        findViewById<FrameLayout>(R.id.sel_room_layout_1).setBackgroundResource(if (room1 == null) R.drawable.bg_dash_line else R.drawable.origin_round_btn_blue)
        findViewById<TextView>(R.id.sel_room_1).setTextColor(ResourcesCompat.getColor(resources,
                if (room1 == null) R.color.special_text_chk else R.color.white_text_color, theme))
        // The tag holds the room shown in the slot, or null, which tells a later tap which room to
        // remove.
        findViewById<FrameLayout>(R.id.sel_room_layout_1).tag = room1

        findViewById<TextView>(R.id.sel_room_2).text = if (room2 == null) "选房" else room2.number
        findViewById<TextView>(R.id.sel_room_2).setPadding(0, 0, if (room2 == null) 0 else 30, 0)
        findViewById<TextView>(R.id.sel_room_2).setTextColor(ResourcesCompat.getColor(resources,
                if (room2 == null) R.color.special_text_chk else R.color.white_text_color, theme))
        findViewById<View>(R.id.sel_room_bg_2).visibility = if (room2 == null) View.GONE else View.VISIBLE
        findViewById<FrameLayout>(R.id.sel_room_layout_2).setBackgroundResource(if (room2 == null) R.drawable.bg_dash_line else R.drawable.origin_round_btn_blue)
        findViewById<FrameLayout>(R.id.sel_room_layout_2).tag = room2

        findViewById<TextView>(R.id.sel_room_3).text = if (room3 == null) "选房" else room3.number
        findViewById<TextView>(R.id.sel_room_3).setPadding(0, 0, if (room3 == null) 0 else 30, 0)
        findViewById<TextView>(R.id.sel_room_3).setTextColor(ResourcesCompat.getColor(resources,
                if (room3 == null) R.color.special_text_chk else R.color.white_text_color, theme))
        findViewById<View>(R.id.sel_room_bg_3).visibility = if (room3 == null) View.GONE else View.VISIBLE
        findViewById<FrameLayout>(R.id.sel_room_layout_3).setBackgroundResource(if (room3 == null) R.drawable.bg_dash_line else R.drawable.origin_round_btn_blue)
        findViewById<FrameLayout>(R.id.sel_room_layout_3).tag = room3

        findViewById<TextView>(R.id.sel_room_4).text = if (room4 == null) "选房" else room4.number
        findViewById<TextView>(R.id.sel_room_4).setPadding(0, 0, if (room4 == null) 0 else 30, 0)
        findViewById<TextView>(R.id.sel_room_4).setTextColor(ResourcesCompat.getColor(resources,
                if (room4 == null) R.color.special_text_chk else R.color.white_text_color, theme))
        findViewById<View>(R.id.sel_room_bg_4).visibility = if (room4 == null) View.GONE else View.VISIBLE
        findViewById<FrameLayout>(R.id.sel_room_layout_4).setBackgroundResource(if (room4 == null) R.drawable.bg_dash_line else R.drawable.origin_round_btn_blue)
        findViewById<FrameLayout>(R.id.sel_room_layout_4).tag = room4

        findViewById<TextView>(R.id.sel_room_5).text = if (room5 == null) "选房" else room5.number
        findViewById<TextView>(R.id.sel_room_5).setPadding(0, 0, if (room5 == null) 0 else 30, 0)
        findViewById<TextView>(R.id.sel_room_5).setTextColor(ResourcesCompat.getColor(resources,
                if (room5 != null) R.color.white_text_color else R.color.special_text_chk, theme))
        findViewById<View>(R.id.sel_room_bg_5).visibility = if (room5 == null) View.GONE else View.VISIBLE
        findViewById<FrameLayout>(R.id.sel_room_layout_5).setBackgroundResource(if (room5 != null) R.drawable.origin_round_btn_blue else R.drawable.bg_dash_line)
        findViewById<FrameLayout>(R.id.sel_room_layout_5).tag = room5
    }

    /**
     * Flattens building and floor groups into positions 0..n-1. Each row shows one floor with a
     * header and a container of room rows that can be folded away.
     */
    private inner class RoomGroupAdapter : BaseAdapter() {

        /**
         * Keys are contiguous positions from 0, so size() equals the row count and
         * groupedRooms[position] holds the rooms for that row.
         */
        private val groupedRooms = SparseArray<List<SelRoom>>()
        /**
         * Expanded flag per position; it is keyed by index, not by building or floor.
         */
        private var expandedStates = SparseBooleanArray()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_sel_room, null, false)
            }

            // The header reads the first room, so each group returned by getRoomsOnFloor is
            // expected to hold at least one room.
            val rooms = groupedRooms[position]

            (convertView!!.findViewById(R.id.sel_group) as TextView).text =
                    getString(R.string.sel_group_format, rooms!![0].building, rooms[0].floor, rooms.size)

            val container = convertView.findViewById<ViewGroup>(R.id.room_contain)

            // Position and container are kept as view tags, so the header click reads the values
            // from the latest getView for this recycled view.
            convertView.findViewById<View>(R.id.room_head_layout).setTag(R.id.tag_first, position)
            convertView.findViewById<View>(R.id.room_head_layout).setTag(R.id.tag_second, container)
            convertView.findViewById<View>(R.id.room_head_layout).setOnClickListener { v ->
                val p = v.getTag(R.id.tag_first) as Int
                val container1 = v.getTag(R.id.tag_second) as View

                // A missing key reads as false, so the first tap on a never-stored position
                // expands it.
                val expanded = !expandedStates.get(p)
                expandedStates.put(p, expanded)

                val drawable = v.findViewById<ImageView>(R.id.sel_direction)
                drawable.setImageDrawable(VectorDrawableCompat.create(resources, if (expanded) R.drawable.ic_arrow_down_normal else R.drawable.ic_arrow_up_normal, theme))
                container1.visibility = if (expanded) View.VISIBLE else View.GONE
            }

            convertView.findViewById<View>(R.id.room_contain).visibility = if (expandedStates.get(position)) View.VISIBLE else View.GONE
            convertView.findViewById<ImageView>(R.id.sel_direction).setImageDrawable(VectorDrawableCompat.create(resources, if (expandedStates.get(position)) R.drawable.ic_arrow_down_normal else R.drawable.ic_arrow_up_normal, theme))

            // Room rows are rebuilt on every getView, so a recycled view never keeps rows from
            // another floor.
            container.removeAllViews()

            for (room in rooms) {
                val roomView = inflater.inflate(R.layout.item_room_selector, null, false)

                roomView.tag = room

                // Tap rules: an unpicked room is picked while fewer than roomAmount are picked, a
                // picked room is always unpicked, and a tap when the count equals roomAmount shows
                // a toast and changes nothing. For example, with roomAmount 2 and two rooms
                // picked, tapping a third only shows the toast.
                roomView.setOnClickListener { v ->
                    val selected = v.tag as SelRoom

                    if (selectedRooms.size < roomAmount && !selected.sel) {
                        selected.sel = true
                    } else if (selected.sel) {
                        selected.sel = false
                    } else if (selectedRooms.size == roomAmount) {
                        toastDialog!!.show(getString(R.string.label_sel_room_full_tips, roomAmount))
                    }

                    // Only this row's checker is updated, with no reloadGroups, so collapsed
                    // groups stay collapsed after a pick.
                    v.findViewById<ImageView>(R.id.room_sel_checker).isSelected = selected.sel

                    if (selected.sel) {
                        selectedRooms.put(selected._id.toInt(), selected)
                    } else {
                        selectedRooms.remove(selected._id.toInt())
                    }
                    // Slots are redrawn before the flag is saved. The database row is written
                    // anyway, even when the tap changed nothing.
                    updateSelectedRooms(null)

                    dbHelper.updateRoom(selected)
                }

                (roomView.findViewById(R.id.room_num) as TextView).text = room.number
                (roomView.findViewById(R.id.room_desp) as TextView).text = room.desp
                (roomView.findViewById(R.id.room_sel_checker) as ImageView).isSelected = room.sel

                container.addView(roomView)
            }

            return convertView
        }

        /**
         * Three-level query: buildings, then floors per building, then rooms per floor, each
         * narrowed by the same four filter flags, with positions numbered in that order.
         */
        fun reloadGroups() {
            groupedRooms.clear()
            var index = 0
            for (group in dbHelper.getBuildingRooms(windowFilterOn, smokeFilterOn, filterOn, communityFilterOn)) {
                for (sub in dbHelper.getFloorRooms(group.building, windowFilterOn, smokeFilterOn, filterOn, communityFilterOn)) {
                    groupedRooms.put(index, dbHelper.getRoomsOnFloor(sub.building, sub.floor,
                            windowFilterOn, smokeFilterOn, filterOn, communityFilterOn))

                    // A stored false and a missing key both read as false here, so every reload
                    // marks every listed group as expanded again.
                    if (!expandedStates.get(index, false)) {
                        expandedStates.put(index, true)
                    }

                    index++
                }
            }
            // Tells the ListView to redraw from the rebuilt groups and their expanded flags.
            notifyDataSetChanged()
        }

        /**
         * Nothing reads items through the adapter; getView works straight from groupedRooms.
         */
        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return groupedRooms.size()
        }
    }

    /**
     * Orders rooms by comparing their number strings as text, so the order goes by characters
     * rather than by numeric size.
     */
    private inner class RoomNumberComparator : Comparator<SelRoom> {
        override fun compare(r1: SelRoom, r2: SelRoom): Int {
            return compareValues(r1.number, r2.number)
        }
    }
}
