/*
 * Decides from the saved loading theme whether the festival variant applies right now.
 */
package com.lorrelix.homeinn.base.util

import com.lorrelix.homeinn.data.Store
import com.lorrelix.homeinn.util.Utils
import java.util.Calendar

object FestivalUtils {
    /** A festival loading theme is saved and today lies strictly between its start and end dates. */
    @JvmStatic
    fun isFestival(): Boolean {
        val theme = Store.getJson("loading_theme")
        // A missing start date, end date or file path means no festival.
        val start = theme.get("start_date")?.asString ?: return false
        val end = theme.get("end_date")?.asString ?: return false
        if (theme.get("file_path")?.asString.isNullOrEmpty()) return false
        // The current time is taken fresh on each call; nothing is cached.
        val now = Calendar.getInstance()
        return now.after(Utils.parseDate(start, "yyyy-MM-dd")) && now.before(Utils.parseDate(end, "yyyy-MM-dd"))
    }
}
