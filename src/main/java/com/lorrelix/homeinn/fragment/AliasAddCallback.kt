/*
 * Push alias-add callback that ignores both the success flag and the message.
 */
package com.lorrelix.homeinn.fragment

import com.umeng.message.UTrack

internal object AliasAddCallback: UTrack.ICallBack {
    override fun onMessage(isSuccess: Boolean, message: String?) {
    }
}
