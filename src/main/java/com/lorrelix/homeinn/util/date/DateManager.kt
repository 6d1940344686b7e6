/*
 * Forwards the hotel list's date calls to the util DateManager, imported under an alias, so both
 * share one saved stay; getCurrentDates ignores the saved stay and always returns today to
 * tomorrow.
 */
package com.lorrelix.homeinn.util.date

import android.content.Context
import java.util.Calendar
import com.lorrelix.homeinn.util.DateManager as Dates

/** The hotel list's view of the saved stay dates ([com.lorrelix.homeinn.util.DateManager]). */
object DateManager {
    @JvmStatic fun init(context: Context?) = Dates.refresh(context)
    @JvmStatic fun getBookingDates(): Array<Calendar> = Dates.getDates()
    @JvmStatic fun getCalendars(): Array<Calendar> = Dates.getDates()
    @JvmStatic fun getCurrentDates(): Array<Calendar> = Dates.getDatesFromToday()
}
