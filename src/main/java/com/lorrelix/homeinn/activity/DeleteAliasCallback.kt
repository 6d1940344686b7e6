package com.lorrelix.homeinn.activity

import com.umeng.message.UTrack

/**
 * The outcome of removing the push alias is ignored; logout proceeds regardless.
 */
internal object DeleteAliasCallback : UTrack.ICallBack {
    override fun onMessage(success: Boolean, message: String?) {
    }

}
