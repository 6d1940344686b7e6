/*
 * Dismisses its PermissionDialog on click, as the non-rationale variant's cancel button.
 */
package com.lorrelix.homeinn.activity

import android.view.View

import com.lorrelix.homeinn.dialog.PermissionDialog

internal class PermissionRequestDismissListener(private val dialog: PermissionDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
