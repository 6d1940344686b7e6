/*
 * Shows one hotel as a header row. For type 0 only, the header is followed by either its comment
 * rows or a single message row with a reload action. updateData replaces everything at once and
 * redraws, and the list stays empty until it has been called. The reload and link callbacks are
 * set through chaining setters and do nothing until then.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lorrelix.homeinn.model.HotelComment
import com.lorrelix.homeinn.model.HotelInfo

/**
 * A hotel's detail page: the hotel (photo, name, score, address, phone, tags, its links), then for
 * type 0 its comments, or an empty/error row with a reload button.
 */
class HotelDetailAdapter(private val context: Context, private val type: Int) : RecyclerView.Adapter<RowHolder>() {
    private var hotel: HotelInfo? = null
    private var comments: List<HotelComment> = listOf()
    private var message = ""
    private var showEmpty = false

    private var reload: () -> Unit = {}
    private var openLink: (JsonObject) -> Unit = {}

    fun setOnReload(l: () -> Unit) = apply { reload = l }
    fun setOnOpenLink(l: (JsonObject) -> Unit) = apply { openLink = l }

    fun updateData(hotelInfo: HotelInfo, comments: List<HotelComment> = listOf(), message: String = "", icon: Int = 0, showEmpty: Boolean = false) {
        hotel = hotelInfo
        this.comments = comments
        this.message = message
        this.showEmpty = showEmpty
        notifyDataSetChanged()
    }

    /**
     * Counts the rows after the header: type 0 with showEmpty gives 1, type 0 with three comments
     * gives 3, and any other type gives 0.
     */
    private fun tail() = if (type == 0) (if (showEmpty) 1 else comments.size) else 0

    override fun getItemCount() = if (hotel == null) 0 else 1 + tail()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        // Forcing is safe because getItemCount is 0 while hotel is null, so no bind happens then.
        val hotel = hotel!!
        if (position == 0) {
            holder.bind(hotel.name, "${hotel.address}  ${hotel.tel}",
                    listOfNotNull(if (hotel.sum_avg != 0f) "${hotel.sum_avg}分" else null, *hotel.tags).joinToString("  "), hotel.photo)
            // The hotel is converted to a JSON tree only to read its "links" array. Non-object
            // entries are skipped, and each object becomes an action labelled by its "name".
            val json = Gson().toJsonTree(hotel).asJsonObject
            if (json.has("links") && json["links"].isJsonArray) {
                json.getAsJsonArray("links").filter { it.isJsonObject }.map { it.asJsonObject }.forEach { link ->
                    holder.action(link["name"]?.asString ?: "") { openLink(link) }
                }
            }
            return
        }
        if (showEmpty) {
            holder.bind(message).action("重新加载") { reload() }
            return
        }
        val comment = comments[position - 1]
        // Grades are comma-separated and empty pieces are dropped, so "4,,5," shows as "4 5".
        holder.bind(comment.content, comment.grade.split(",").filter { it.isNotEmpty() }.joinToString(" "), comment.created_at)
    }
}
