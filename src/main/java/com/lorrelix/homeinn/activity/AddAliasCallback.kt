package com.lorrelix.homeinn.activity

import com.umeng.message.UTrack

/**
 * The outcome of adding the push alias is ignored; login never waits on it.
 * Failures are neither reported nor retried.
 */
internal object AddAliasCallback : UTrack.ICallBack {
    override fun onMessage(success: Boolean, message: String?) {
    }

}
