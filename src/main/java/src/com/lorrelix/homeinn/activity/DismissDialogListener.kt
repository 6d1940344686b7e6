package com.lorrelix.homeinn.activity

import android.view.View
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog

/**
 * Click listener that only closes the given dialog.
 */
internal class DismissDialogListener(private val dialog: HomeInnAlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
