package com.lorrelix.homeinn.window

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorrelix.homeinn.R

/**
 * The position tab: nearby distances (only when the user is in the city), districts, business
 * areas and metro lines with their stations. A choice reports (key, search type, lng, lat):
 * a district 4194561, a business area 4194562, a station 4194563 (or, with its coordinates, a
 * point search 4194560), a distance 4194564 with its value; "不限" goes back to 4194560 with no key.
 */
class AreaWindow(context: Context, private val onChoice: (String, Int, Double, Double) -> Unit = { _, _, _, _ -> }) :
        TabWindow(context, R.layout.window_area) {

    private var tabs = listOf<Pair<String, List<JsonObject>>>()
    private var tab = 0
    private var line = 0
    private var chosenTab = -1
    private var chosenKey = ""

    fun setAreaData(subway: JsonArray?, distanceRanges: JsonArray?, landmarks: JsonArray?, regions: JsonArray?,
                    inCity: Boolean) {
        val all = ArrayList<Pair<String, List<JsonObject>>>()
        if (inCity) all.add("附近" to objects(distanceRanges))
        all.add("行政区" to objects(regions))
        all.add("商圈" to objects(landmarks))
        all.add("地铁" to objects(subway))
        tabs = all.filter { it.second.isNotEmpty() }
        if (tab >= tabs.size) reset()
    }

    fun canShow(): Boolean = tabs.isNotEmpty()

    fun reset() {
        tab = 0
        line = 0
        chosenTab = -1
        chosenKey = ""
    }

    override fun refresh() {
        val tabList = view.findViewById<LinearLayout>(R.id.area_tabs)
        val lineList = view.findViewById<LinearLayout>(R.id.area_lines)
        val itemList = view.findViewById<LinearLayout>(R.id.area_items)
        tabList.removeAllViews()
        lineList.removeAllViews()
        itemList.removeAllViews()
        if (tab >= tabs.size) return
        tabs.forEachIndexed { i, (name, _) ->
            option(tabList, name, i == tab) {
                tab = i
                line = 0
                refresh()
            }
        }
        val (name, entries) = tabs[tab]
        val metro = name == "地铁"
        (lineList.parent as View).visibility = if (metro) View.VISIBLE else View.GONE
        option(itemList, "不限", chosenTab < 0) { choose(-1, "", 4194560, 0.0, 0.0) }
        val items = if (metro) {
            entries.forEachIndexed { i, l ->
                option(lineList, str(l, "name"), i == line) {
                    line = i
                    refresh()
                }
            }
            objects(entries.getOrNull(line)?.getAsJsonArray("stations"))
        } else {
            entries
        }
        for (item in items) {
            val key = if (name == "附近") str(item, "value") else str(item, "name")
            option(itemList, str(item, "name"), chosenTab == tab && chosenKey == key) {
                when (name) {
                    "附近" -> choose(tab, key, 4194564, 0.0, 0.0)
                    "行政区" -> choose(tab, key, 4194561, 0.0, 0.0)
                    "商圈" -> choose(tab, key, 4194562, 0.0, 0.0)
                    else -> if (num(item, "lat") != 0.0 && num(item, "lng") != 0.0) {
                        choose(tab, key, 4194560, num(item, "lng"), num(item, "lat"))
                    } else {
                        choose(tab, key, 4194563, 0.0, 0.0)
                    }
                }
            }
        }
    }

    private fun choose(tab: Int, key: String, type: Int, lng: Double, lat: Double) {
        chosenTab = tab
        chosenKey = key
        dismiss()
        onChoice(key, type, lng, lat)
    }
}
