/*
 * Forwards every call to the top-level util.DateManager. Four names return the same getDates
 * array, initDates and save both call refresh, and clear calls reset. The nested DateManager
 * exposes three of those calls again under CalendarHelper.
 */
package com.lorrelix.homeinn.util

import android.content.Context
import java.util.Calendar

/** Stay dates for the home, map and renewal screens; the same saved stay as [DateManager]. */
object CalendarHelper {
    /**
     * Names are spelled out in full because inside CalendarHelper the plain name DateManager means
     * the nested object below, not the top-level one.
     */
    @JvmStatic fun calendars(): Array<Calendar> = com.lorrelix.homeinn.util.DateManager.getDates()
    @JvmStatic fun getDates(): Array<Calendar> = com.lorrelix.homeinn.util.DateManager.getDates()
    @JvmStatic fun getDefaultDates(): Array<Calendar> = com.lorrelix.homeinn.util.DateManager.getDates()
    @JvmStatic fun getSelectedDates(): Array<Calendar> = com.lorrelix.homeinn.util.DateManager.getDates()
    @JvmStatic fun getHourDates(): Array<Calendar> = com.lorrelix.homeinn.util.DateManager.getHourDates()
    @JvmStatic fun setSelectedDates(start: Calendar, end: Calendar) = com.lorrelix.homeinn.util.DateManager.setDates(start, end)
    @JvmStatic fun initDates(context: Context?) = com.lorrelix.homeinn.util.DateManager.refresh(context)
    @JvmStatic fun save(context: Context?) = com.lorrelix.homeinn.util.DateManager.refresh(context)
    @JvmStatic fun clear() = com.lorrelix.homeinn.util.DateManager.reset()

    object DateManager {
        @JvmStatic fun calendars(): Array<Calendar> = com.lorrelix.homeinn.util.DateManager.getDates()
        @JvmStatic fun getAmCheckoutDate(): Array<Calendar> = com.lorrelix.homeinn.util.DateManager.getAmCheckoutDate()
        @JvmStatic fun reset() = com.lorrelix.homeinn.util.DateManager.reset()
    }
}
