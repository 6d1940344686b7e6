/*
 * Builds the pre-search screen from a history row plus up to three area groups. setAreas keeps
 * each non-empty array as a (type, items) pair in the fixed order regions, subways, landmarks. The
 * type string travels to the area and "more" callbacks so the caller knows which group was tapped.
 * History is not cached; it is read from CityRepository each time row 0 binds.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.model.AreaInfo
import com.lorrelix.homeinn.util.CityRepository

/**
 * The keyword screen before any search: the search history (hotels and places, with a clear
 * button), then the city's regions, metro lines and landmarks, each group with a "more" entry.
 */
class SearchFiltersAdapter(private val activity: Activity) : RecyclerView.Adapter<RowHolder>() {
    private val groups = mutableListOf<Pair<String, Array<AreaInfo.AreaItem>>>()

    private var areaClick: (AreaInfo.AreaItem, String) -> Unit = { _, _ -> }
    private var clearHistory: () -> Unit = {}
    private var historyClick: (String) -> Unit = {}
    private var moreClick: (String) -> Unit = {}

    fun setOnAreaClick(l: (AreaInfo.AreaItem, String) -> Unit) = apply { areaClick = l }
    fun setOnClearHistory(l: () -> Unit) = apply { clearHistory = l }
    fun setOnHistoryClick(l: (String) -> Unit) = apply { historyClick = l }
    fun setOnMoreClick(l: (String) -> Unit) = apply { moreClick = l }

    fun setAreas(regions: Array<AreaInfo.AreaItem>?, subways: Array<AreaInfo.AreaItem>?, landmarks: Array<AreaInfo.AreaItem>?) {
        groups.clear()
        // Null or empty arrays are left out, so group positions shift: with no subways, the
        // landmarks group sits at position 2.
        regions?.let { if (it.isNotEmpty()) groups.add("regions" to it) }
        subways?.let { if (it.isNotEmpty()) groups.add("subways" to it) }
        landmarks?.let { if (it.isNotEmpty()) groups.add("landmarks" to it) }
        notifyDataSetChanged()
    }

    /**
     * Hotel names come before place names, and distinct keeps only the first of any name found in
     * both lists.
     */
    private fun history(): List<String> =
            (CityRepository.instance.hotelHistory(activity).map { it.name } +
                    CityRepository.instance.poiHistory(activity).map { it.name }).distinct()

    override fun getItemCount() = groups.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        if (position == 0) {
            val names = history()
            holder.bind("历史搜索", if (names.isEmpty()) "暂无搜索记录" else null)
            // At most eight names become actions, counted after duplicates are removed.
            names.take(8).forEach { name -> holder.action(name) { historyClick(name) } }
            if (names.isNotEmpty()) holder.action("清除") { clearHistory() }
            return
        }
        val (type, items) = groups[position - 1]
        // Any type other than regions or subways gets the third, landmark label.
        holder.bind(when (type) {
            "regions" -> "行政区"
            "subways" -> "地铁线"
            else -> "商圈"
        })
        items.take(6).forEach { item -> holder.action(item.name) { areaClick(item, type) } }
        holder.action("更多") { moreClick(type) }
    }
}
