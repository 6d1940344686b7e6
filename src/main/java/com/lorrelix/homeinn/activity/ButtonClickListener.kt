/*
 * Closes SysContactActivity with finish and no setResult, so the caller gets RESULT_CANCELED.
 */
package com.lorrelix.homeinn.activity

import android.view.View

/** The back button of SysContactActivity. */
class ButtonClickListener(private val activity: SysContactActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.finish()
    }
}
