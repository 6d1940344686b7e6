/*
 * Dismisses its PermissionDialog on click; serves as the rationale variant's cancel button.
 */
package com.lorrelix.homeinn.activity

import android.view.View

import com.lorrelix.homeinn.dialog.PermissionDialog

internal class PermissionRationaleDismissListener(private val dialog: PermissionDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
