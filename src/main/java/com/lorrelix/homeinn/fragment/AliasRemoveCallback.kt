/*
 * Push alias-remove callback that ignores both the success flag and the message.
 */
package com.lorrelix.homeinn.fragment

import com.umeng.message.UTrack

internal object AliasRemoveCallback: UTrack.ICallBack {
    override fun onMessage(isSuccess: Boolean, message: String?) {
    }
}
