/*
 * Forwards every call to Store or DateManager and holds no state of its own. The user record,
 * token, cached app config, brand list, last location fix and last searched city code all live in
 * Store under fixed keys, so any screen that uses these methods sees the same values as screens
 * going to Store directly. The stay-date methods share DateManager's saved pair, and refresh drops
 * a stay that started in the past.
 */
package com.lorrelix.homeinn.util

import android.content.Context
import com.lorrelix.homeinn.data.Store
import com.lorrelix.homeinn.model.AppConfig
import com.lorrelix.homeinn.model.BrandList
import com.lorrelix.homeinn.model.User
import com.lorrelix.homeinn.util.location.Location
import com.lorrelix.homeinn.util.location.LocationInfo
import java.util.Calendar

/** Static access to the signed-in user, its token, the saved city, location and stay dates. */
object UserPrefs {
    /**
     * Reads the stored user record typed as User; UserSession reads the same record typed as
     * UserInfo2.
     */
    @JvmStatic fun getUser(): User? = Store.user(User::class.java)
    @JvmStatic fun loadUser(): User? = getUser()
    @JvmStatic fun saveUser(user: Any?) = Store.saveUser(user)
    @JvmStatic fun clearUser(context: Context?) = Store.logout()
    @JvmStatic fun getUserToken(): String = Store.token()
    @JvmStatic fun getUserId(): String = Store.token()

    @JvmStatic fun getAppConfig(token: String?): AppConfig? = Store.getObject("app_config", AppConfig::class.java)
    @JvmStatic fun loadPreferences(token: String?): AppConfig? = getAppConfig(token)
    @JvmStatic fun getBrandInfo(): BrandList? = Store.getObject("brand_list", BrandList::class.java)
    @JvmStatic fun getDeviceId(): String = Utils.getDeviceId(Store.context())

    /**
     * Location.from turns the stored fix into a Location, giving null when no fix is stored or its
     * city is empty.
     */
    @JvmStatic fun getLocation(): Location? = Location.from(Store.getObject("location_info", LocationInfo::class.java))
    @JvmStatic fun getCurrentLocation(): Location? = getLocation()

    /** The code of the city last searched in. */
    @JvmStatic fun getHistoryCityCode(): String = Store.getString("history_city_code")
    /**
     * getHistoryCityCode reads back this same "history_city_code" key.
     */
    @JvmStatic fun setCityCode(code: String?) = Store.putString("history_city_code", code)

    @JvmStatic fun getStayDates(): Array<Calendar> = DateManager.getDates()
    /**
     * Same as DateManager.getHourDates: today, today, tomorrow.
     */
    @JvmStatic fun getSpecialDates(): Array<Calendar> = DateManager.getHourDates()
    @JvmStatic fun refresh() = DateManager.refresh(null)
    /**
     * Only sets the "order_changed" flag; nothing in this object clears it.
     */
    @JvmStatic fun onOrderCreated() = Store.putBoolean("order_changed", true)
    /** The membership card was activated. */
    @JvmStatic fun setActivated() = Store.putBoolean("card_activated", true)
}
