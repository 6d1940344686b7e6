/*
 * Static pass-throughs for the saved city code, the stay dates and the token; checkDates drops a
 * past stay through DateManager.refresh without needing a Context.
 */
package com.lorrelix.homeinn.util

import com.lorrelix.homeinn.data.Store
import java.util.Calendar

/** Static settings for the brand and favorite screens: saved city, stay dates, token. */
object PreferenceManager {
    @JvmStatic fun getHistoryCityCode(): String = UserPrefs.getHistoryCityCode()
    @JvmStatic fun getDates(): Array<Calendar> = DateManager.getDates()
    @JvmStatic fun checkDates() = DateManager.refresh(null)
    @JvmStatic fun getUserToken(): String = Store.token()
}
