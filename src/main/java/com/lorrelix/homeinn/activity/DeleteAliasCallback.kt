package com.lorrelix.homeinn.activity

import com.umeng.message.UTrack

/**
 * The outcome of removing the push alias is ignored; logout proceeds regardless.
 * Failures are neither reported nor retried.
 */
internal object DeleteAliasCallback : UTrack.ICallBack {
    override fun onMessage(success: Boolean, message: String?) {
    }

}
