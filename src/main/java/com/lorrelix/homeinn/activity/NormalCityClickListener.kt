/*
 * Click handler that passes city choice on to ControlActivity's result handling; it keeps no state
 * of its own.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.view.View

/** Opens the city picker for ControlActivity; the chosen "city_code" comes back under its city request code. */
class NormalCityClickListener(private val activity: ControlActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // ControlActivity's onActivityResult tells this result apart from others by
        // cityRequestCode.
        activity.startActivityForResult(Intent(activity, CityChoiceActivity::class.java), ControlActivity.cityRequestCode)
    }
}
