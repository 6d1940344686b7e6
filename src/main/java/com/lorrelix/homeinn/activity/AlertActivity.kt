/*
 * Shows a promotion notification as an alert dialog over a bare activity. Cancel just closes the
 * activity; yes opens the main screen and then closes this one.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog

class AlertActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dialog = HomeInnAlertDialog(this)
            .setContent(R.string.label_promotion_notification)
            .setFirstButton(R.string.label_cancel, View.OnClickListener { finish() })
            .setSecondButton(R.string.label_yes, View.OnClickListener {
                val mainActivity = Intent(this@AlertActivity, MainActivity::class.java)
                // If a MainActivity is already in the task, the activities above it are cleared
                // instead of a new copy being stacked on top.
                mainActivity.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(mainActivity)
                finish()
            })
        dialog.show()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }
}
