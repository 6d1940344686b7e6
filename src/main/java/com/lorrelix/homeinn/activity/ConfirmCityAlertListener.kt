/*
 * The picked city comes back to ControlActivity under cityRequestCode as a city_code extra, which
 * the activity resolves itself.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.view.View

/** "OK" on the brand-has-no-hotel-in-this-city alert: opens the city picker to switch city. */
class ConfirmCityAlertListener(private val activity: ControlActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.startActivityForResult(Intent(activity, CityChoiceActivity::class.java), ControlActivity.cityRequestCode)
    }
}
