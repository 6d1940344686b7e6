/*
 * A UTrack callback that ignores every result and message it receives.
 */
package com.lorrelix.homeinn.fragment

import com.umeng.message.UTrack

internal object EmptyTrackCallback : UTrack.ICallBack {
    override fun onMessage(isSuccess: Boolean, message: String?) {
        // Empty Implementation.
    }

}
