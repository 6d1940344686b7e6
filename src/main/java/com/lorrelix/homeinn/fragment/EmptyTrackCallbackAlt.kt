/*
 * Another UTrack callback that ignores every result and message it gets.
 */
package com.lorrelix.homeinn.fragment

import com.umeng.message.UTrack

internal object EmptyTrackCallbackAlt : UTrack.ICallBack {
    override fun onMessage(isSuccess: Boolean, message: String?) {
        // Empty Implementation.
    }

}
