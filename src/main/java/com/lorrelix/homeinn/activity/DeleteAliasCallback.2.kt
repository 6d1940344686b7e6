package com.lorrelix.homeinn.activity

import com.umeng.message.UTrack

/**
 * The result of removing the push alias is ignored, success or not.
 */
internal object DeleteAliasCallback: UTrack.ICallBack {
                                    override fun onMessage(isSuccess: Boolean, message: String?) {
                                    }
                                }
