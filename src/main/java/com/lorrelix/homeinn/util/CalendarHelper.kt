package com.lorrelix.homeinn.util

import android.content.Context
import java.util.Calendar

/** Stay dates for the home, map and renewal screens; the same saved stay as [DateManager]. */
object CalendarHelper {
    @JvmStatic fun calendars(): Array<Calendar> = DateManager.getDates()
    @JvmStatic fun getDates(): Array<Calendar> = DateManager.getDates()
    @JvmStatic fun getDefaultDates(): Array<Calendar> = DateManager.getDates()
    @JvmStatic fun getSelectedDates(): Array<Calendar> = DateManager.getDates()
    @JvmStatic fun getHourDates(): Array<Calendar> = DateManager.getHourDates()
    @JvmStatic fun setSelectedDates(start: Calendar, end: Calendar) = DateManager.setDates(start, end)
    @JvmStatic fun initDates(context: Context?) = DateManager.refresh(context)
    @JvmStatic fun save(context: Context?) = DateManager.refresh(context)
    @JvmStatic fun clear() = DateManager.reset()

    object DateManager {
        @JvmStatic fun calendars(): Array<Calendar> = com.lorrelix.homeinn.util.DateManager.getDates()
        @JvmStatic fun getAmCheckoutDate(): Array<Calendar> = com.lorrelix.homeinn.util.DateManager.getAmCheckoutDate()
        @JvmStatic fun reset() = com.lorrelix.homeinn.util.DateManager.reset()
    }
}
