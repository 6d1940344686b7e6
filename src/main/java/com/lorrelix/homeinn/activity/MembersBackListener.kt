/*
 * Closes MembersInfoActivity with finish and sets no result.
 */
package com.lorrelix.homeinn.activity

import android.view.View

/** The back button of MembersInfoActivity. */
class MembersBackListener(private val activity: MembersInfoActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.finish()
    }
}
