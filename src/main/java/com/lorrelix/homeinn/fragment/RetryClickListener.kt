/*
 * Swaps the error view for the loading view and then starts the load again through the host
 * activity.
 */
package com.lorrelix.homeinn.fragment

import android.view.View
import com.lorrelix.homeinn.activity.MainActivity
import kotlinx.android.synthetic.main.fragment_act.*

/** "Retry" on ActFragment's error view: shows the loading view and asks MainActivity to load the activities again. */
class RetryClickListener(private val fragment: ActFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The safe calls skip the layouts when the fragment currently has no view.
        fragment.no_data_layout?.visibility = View.GONE
        fragment.progress_layout?.visibility = View.VISIBLE
        (fragment.activity as MainActivity?)?.loadActData()
    }
}
