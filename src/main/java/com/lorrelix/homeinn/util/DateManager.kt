/*
 * Keeps the chosen check-in and check-out days in preferences as midnight epoch milliseconds, and
 * returns them as three-element arrays of today, check-in and check-out. setDates writes both
 * keys. getDates reads them back and falls back to a one-night stay from today when either key is
 * missing, the start is before today, or the end is not after the start. refresh and reset remove
 * a stale pair. Every returned Calendar is a new instance, so callers may change it without
 * touching anything shared.
 */
package com.lorrelix.homeinn.util

import android.content.Context
import com.lorrelix.homeinn.data.Store
import java.util.Calendar

/**
 * The stay dates the user picked, kept across screens: arrays of [today, check-in, check-out].
 * A saved stay that starts before today is moved to tonight and tomorrow.
 */
object DateManager {
    /**
     * Midnight today shifted by offset days, so comparisons with saved values line up on day
     * boundaries; for example, -1 gives yesterday at 00:00.
     */
    private fun day(offset: Int): Calendar = Utils.toDate(Calendar.getInstance()).apply { add(Calendar.DAY_OF_MONTH, offset) }

    private fun saved(key: String): Calendar? {
        // Zero is the default for a missing key, so a stored 0 is read as nothing saved.
        val ms = Store.prefs().getLong(key, 0L)
        return if (ms == 0L) null else Calendar.getInstance().apply { timeInMillis = ms }
    }

    @JvmStatic fun getDates(): Array<Calendar> {
        val today = day(0)
        var start = saved("stay_start")
        var end = saved("stay_end")
        // Example: a saved start of yesterday makes start.before(today) true, so the pair becomes
        // today and tomorrow; a saved end equal to the start is replaced the same way.
        if (start == null || end == null || start.before(today) || !end.after(start)) {
            start = day(0)
            end = day(1)
        }
        return arrayOf(today, start, end)
    }

    @JvmStatic fun setDates(start: Calendar, end: Calendar) {
        // Both ends are cut to midnight before saving, so getDates compares them with day(0) by
        // whole days; apply writes in the background.
        Store.prefs().edit().putLong("stay_start", Utils.toDate(start).timeInMillis)
                .putLong("stay_end", Utils.toDate(end).timeInMillis).apply()
    }

    @JvmStatic fun saveRange(start: Calendar, end: Calendar) = setDates(start, end)
    @JvmStatic fun reset() = Store.remove("stay_start", "stay_end")

    /** A stay of one night from today. */
    @JvmStatic fun getDatesFromToday(): Array<Calendar> = arrayOf(day(0), day(0), day(1))
    @JvmStatic fun getCurrentDate(): Array<Calendar> = getDatesFromToday()
    @JvmStatic fun getMainDates(): Array<Calendar> = getDates()
    @JvmStatic fun getSavedDates(): Array<Calendar> = getDates()
    @JvmStatic fun dateRange(): Array<Calendar> = getDates()
    @JvmStatic fun getBookingDates(): Array<Calendar> = getDates()
    @JvmStatic fun getCalendars(): Array<Calendar> = getDates()
    @JvmStatic fun calendars(): Array<Calendar> = getDates()
    @JvmStatic fun getCurrentDates(): Array<Calendar> = getCurrentDate()
    /** An hour room is booked for today. */
    @JvmStatic fun getHourDates(): Array<Calendar> = arrayOf(day(0), day(0), day(1))
    /** Before dawn the night that ends this morning: checkout today. */
    @JvmStatic fun getAmCheckoutDate(): Array<Calendar> = arrayOf(day(0), day(-1), day(0))
    /** Drops a saved stay that has already started in the past. */
    @JvmStatic fun init(context: Context?) = refresh(context)
    @JvmStatic fun refresh(context: Context?) {
        val start = saved("stay_start")
        // Only the start is checked; a past start removes both keys, and the next getDates then
        // falls back to today and tomorrow.
        if (start != null && start.before(day(0))) reset()
    }
}
