/*
 * Callback for removing a push alias that ignores the result.
 */
package com.lorrelix.homeinn.activity

import com.umeng.message.UTrack

internal object NoopDeleteAliasCallback : UTrack.ICallBack {
    override fun onMessage(success: Boolean, message: String?) {
    }
}
