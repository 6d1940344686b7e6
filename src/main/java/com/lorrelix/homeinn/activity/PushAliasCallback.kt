/*
 * Receives the alias-registration result from the push SDK and ignores it.
 */
package com.lorrelix.homeinn.activity

import com.umeng.message.UTrack

internal object PushAliasCallback : UTrack.ICallBack {
    override fun onMessage(isSuccess: Boolean, message: String?) {
    }
}
