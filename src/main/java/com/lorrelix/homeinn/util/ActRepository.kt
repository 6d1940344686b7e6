/*
 * Static entry points for the activity screens. They set up Store with a context, read the stored
 * user record as ActInfo, and pass stay dates to and from DateManager, the same saved stay that
 * CalendarHelper uses.
 */
package com.lorrelix.homeinn.util

import android.content.Context
import com.lorrelix.homeinn.data.Store
import com.lorrelix.homeinn.model.ActInfo
import java.util.Calendar

/** The member's activity card data and the activity screens' dates. */
object ActRepository {
    @JvmStatic fun initialize(context: Context) = Store.init(context)
    @JvmStatic fun getActInfo(): ActInfo? = Store.user(ActInfo::class.java)
    /** The session token, null when nobody is signed in. */
    @JvmStatic fun getUserToken(): String? = Store.token().ifEmpty { null }
    @JvmStatic fun getDates(): Array<Calendar> = DateManager.getDates()
    @JvmStatic fun saveDates(start: Calendar, end: Calendar) = DateManager.setDates(start, end)
}
