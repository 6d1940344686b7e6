package com.lorrelix.homeinn.activity

import com.umeng.message.UTrack

/**
 * Alias registration result is ignored; failures are neither reported nor retried.
 */
object AddAliasCallback : UTrack.ICallBack {
    override fun onMessage(isSuccess: Boolean, message: String) {

    }
}
