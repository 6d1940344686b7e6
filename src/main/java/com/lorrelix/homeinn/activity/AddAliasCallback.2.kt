package com.lorrelix.homeinn.activity

import com.umeng.message.UTrack

/**
 * The result of adding the push alias is ignored, success or not.
 */
internal object AddAliasCallback: UTrack.ICallBack {
                                    override fun onMessage(isSuccess: Boolean, message: String?) {
                                    }
                                }
