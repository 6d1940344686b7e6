/*
 * Keeps the room choice as one JSON document in Store, {"order": id, "rooms": [...]}, rewritten
 * whole on every change. Rooms are stored as serialized SelRoom objects and are turned back into
 * SelRoom or RoomItem through Gson on every read, so both classes must use the same field names.
 * Picking and unpicking only toggle each room's "sel" flag, which getSelectedRooms reads back.
 * saveRooms replaces the list but keeps picks when the order is the same.
 */
package com.lorrelix.homeinn.db

import android.content.Context
import com.google.gson.JsonObject
import com.lorrelix.homeinn.data.Store
import com.lorrelix.homeinn.model.RoomItem
import com.lorrelix.homeinn.model.SelRoom

/**
 * The rooms offered for an order's room choice and the user's picks, kept on the device while
 * choosing (list and indoor-map screens share them). Rooms carry _id, number, building, floor,
 * sel and the filter flags window, no_smoke, quiet and community.
 */
class RoomDbHelper(context: Context) {
    init {
        Store.init(context)
    }

    /**
     * Entries that are not JSON objects are dropped, and a missing document gives an empty list.
     */
    private fun rooms(): List<JsonObject> =
            Store.getJson(KEY).getAsJsonArray("rooms")?.filter { it.isJsonObject }?.map { it.asJsonObject } ?: emptyList()

    /**
     * With no order passed, the stored order is kept, so a selection change does not detach the
     * list from its order.
     */
    private fun write(list: List<JsonObject>, order: String = Store.getJson(KEY).str("order")) =
            Store.putString(KEY, JsonObject().apply { addProperty("order", order); add("rooms", Store.gson.toJsonTree(list)) }.toString())

    private fun JsonObject.str(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asString ?: ""
    /**
     * Only a JSON true or the text "true" counts; a missing flag is false.
     */
    private fun JsonObject.flag(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asBoolean == true
    private fun JsonObject.room(): SelRoom = Store.gson.fromJson(this, SelRoom::class.java)

    fun open() {}

    /** Replaces the rooms offered for [order]; a room picked before for the same order (same _id) stays picked. */
    fun saveRooms(list: List<SelRoom>, order: String) {
        // For example, with order "A" stored and room _id "5" picked, saveRooms([5, 6], "A") marks
        // 5 picked again, while saveRooms([5, 6], "B") starts with none picked.
        val picked = if (Store.getJson(KEY).str("order") != order) emptySet() else rooms().filter { it.flag("sel") }.map { it.str("_id") }.toSet()
        // Carried picks only set sel to true; a room whose own sel is already true stays picked.
        write(list.map { r -> Store.gson.toJsonTree(r).asJsonObject.also { if (picked.contains(it.str("_id"))) it.addProperty("sel", true) } }, order)
    }

    fun getRoomCount(): Int = rooms().size

    fun getSelectedRooms(): HashMap<Int, SelRoom> {
        val map = LinkedHashMap<Int, SelRoom>()
        // Keys are the _id as a number. An _id that is not numeric maps to 0, so such rooms
        // overwrite one another. The LinkedHashMap keeps the stored order.
        rooms().filter { it.flag("sel") }.forEach { map[it.str("_id").toIntOrNull() ?: 0] = it.room() }
        return map
    }

    /**
     * Every room with this _id gets the new sel value.
     */
    fun updateRoom(room: SelRoom) = setSel("_id", room._id, room.sel)

    /** A room chosen on the indoor map, found by its room number. */
    fun updateRoom(room: RoomItem) = setSel("number", Store.gson.toJsonTree(room).asJsonObject.str("number"), room.sel)

    /**
     * Writes back without an order, keeping the stored one.
     */
    private fun setSel(key: String, value: String, sel: Boolean) =
            write(rooms().onEach { if (it.str(key) == value) it.addProperty("sel", sel) })

    /**
     * A true argument requires the matching room flag, and smoke requires no_smoke; a false
     * argument ignores that flag, so all false returns every room. The building and floor queries
     * use distinctBy, which keeps the first room of each group in stored order.
     */
    private fun filtered(window: Boolean, smoke: Boolean, quiet: Boolean, community: Boolean) = rooms().filter {
        (!window || it.flag("window")) && (!smoke || it.flag("no_smoke")) && (!quiet || it.flag("quiet")) && (!community || it.flag("community"))
    }

    /** One room per building (its building field names the group). */
    fun getBuildingRooms(window: Boolean, smoke: Boolean, quiet: Boolean, community: Boolean): List<SelRoom> =
            filtered(window, smoke, quiet, community).distinctBy { it.str("building") }.map { it.room() }

    /** One room per floor of [building]. */
    fun getFloorRooms(building: String?, window: Boolean, smoke: Boolean, quiet: Boolean, community: Boolean): List<SelRoom> =
            filtered(window, smoke, quiet, community).filter { it.str("building") == (building ?: "") }.distinctBy { it.str("floor") }.map { it.room() }

    /**
     * A null building or floor matches rooms whose field is missing or empty.
     */
    fun getRoomsOnFloor(building: String?, floor: String?, window: Boolean, smoke: Boolean, quiet: Boolean, community: Boolean): List<SelRoom> =
            filtered(window, smoke, quiet, community).filter { it.str("building") == (building ?: "") && it.str("floor") == (floor ?: "") }.map { it.room() }

    /** The rooms on floor [floor] (any building) for the indoor map. */
    fun getFloorRooms(floor: String): List<RoomItem> =
            rooms().filter { it.str("floor") == floor }.map { Store.gson.fromJson(it, RoomItem::class.java) }

    companion object {
        /**
         * One key holds both the order id and its rooms.
         */
        private const val KEY = "select_rooms"
    }
}
