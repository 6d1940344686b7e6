/*
 * Focus listener that passes every focus change to the VdsAgent hook and logs main_city_search
 * only on gaining focus; the companion keeps one shared instance.
 */
package com.lorrelix.homeinn.activity

import android.view.View
import com.growingio.android.sdk.autoburry.VdsAgent
import com.lorrelix.homeinn.Analytics

internal class SearchFocusListener : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        VdsAgent.onFocusChange(this, v, hasFocus)
        if (hasFocus) {
            Analytics.logEvent("main_city_search")
        }
    }

    companion object {

        val instance = SearchFocusListener()
    }
}
