package com.lorrelix.homeinn.activity

import com.umeng.message.UTrack

/**
 * Alias removal result is ignored; failures are neither reported nor retried.
 */
object DeleteAliasCallback : UTrack.ICallBack {
    override fun onMessage(isSuccess: Boolean, message: String) {

    }
}
