package com.lorrelix.homeinn.window

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorrelix.homeinn.R

/**
 * The filter tab: the city's group_service_filter as chips. An entry holding a "filters" array is
 * a group (its "name" heads its chips); any other entry is one filter. Filters are keyed by
 * "parameter", else by "name". Confirm reports the chosen filters.
 */
class FilterWindow(context: Context, private val onChoice: (HashMap<String, JsonObject>) -> Unit = {}) :
        TabWindow(context, R.layout.window_chips) {

    private var filters = JsonArray()
    private var selected = HashMap<String, JsonObject>()

    init {
        view.findViewById<View>(R.id.window_reset).setOnClickListener {
            reset()
            refresh()
        }
        view.findViewById<View>(R.id.window_confirm).setOnClickListener {
            dismiss()
            onChoice(HashMap(selected))
        }
    }

    fun setFilters(filters: JsonArray?) {
        this.filters = filters ?: JsonArray()
    }

    fun setSelected(filters: HashMap<String, JsonObject>) {
        selected = HashMap(filters)
    }

    fun canShow(): Boolean = filters.size() > 0

    fun reset() {
        selected.clear()
    }

    override fun refresh() {
        val content = view.findViewById<LinearLayout>(R.id.window_chips_content)
        content.removeAllViews()
        for (entry in objects(filters)) {
            if (entry.get("filters")?.isJsonArray == true) {
                header(content, str(entry, "name"))
                objects(entry.getAsJsonArray("filters")).forEach { add(content, it) }
            } else {
                add(content, entry)
            }
        }
    }

    private fun add(content: LinearLayout, filter: JsonObject) {
        val key = str(filter, "parameter").ifEmpty { str(filter, "name") }
        chip(content, str(filter, "name"), selected.containsKey(key)) {
            if (selected.remove(key) == null) selected[key] = filter
            refresh()
        }
    }
}
