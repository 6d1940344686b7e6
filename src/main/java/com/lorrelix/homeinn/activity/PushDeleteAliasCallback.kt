/*
 * Receives the alias-deletion result from the push SDK and discards it.
 */
package com.lorrelix.homeinn.activity

import com.umeng.message.UTrack

internal object PushDeleteAliasCallback : UTrack.ICallBack {
    override fun onMessage(isSuccess: Boolean, message: String?) {
    }
}
