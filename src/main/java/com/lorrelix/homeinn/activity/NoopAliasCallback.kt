/*
 * Callback for setting a push alias that ignores the result.
 */
package com.lorrelix.homeinn.activity

import com.umeng.message.UTrack

internal object NoopAliasCallback : UTrack.ICallBack {
    override fun onMessage(success: Boolean, message: String?) {
    }
}
