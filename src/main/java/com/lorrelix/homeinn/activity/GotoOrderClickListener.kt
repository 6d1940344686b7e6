/*
 * FLAG_ACTIVITY_CLEAR_TOP removes the screens stacked above an existing MainActivity, and
 * frag_type tells it to show the home tab. finish then closes this screen as well.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.view.View
import com.lorrelix.homeinn.R

/** "Book now" on RegisterSuccessActivity: opens the main screen on the hotel booking tab. */
class GotoOrderClickListener(private val activity: RegisterSuccessActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val intent = Intent(activity, MainActivity::class.java)
        intent.putExtra("frag_type", R.id.main_tab_home)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        activity.startActivity(intent)
        activity.finish()
    }
}
