/*
 * Receives WeChat SDK responses. It logs mini-program launch results and closes itself for any
 * other response. It then passes every response to the base callback and logs success only when
 * the error code is 0.
 */
package com.lorrelix.homeinn.wxapi

import android.util.Log
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.umeng.socialize.weixin.view.WXCallbackActivity

class WXEntryActivity : WXCallbackActivity() {

    override fun onResp(resp: BaseResp?) {
        // 19: response type of a mini-program launch
        if (resp != null && 19 == resp.type) {
            Log.d("WXEntryActivity", "WX_MINIPROGRAM on resp > " + (resp as WXLaunchMiniProgram.Resp).extMsg)
        }else{
            // A null response also lands here, so the activity finishes before the base class sees
            // it.
            finish()
        }
        super.onResp(resp)
        // A null response gives a null errCode, which falls into the error log below.
        val errCode = if (resp != null) resp.errCode else null
        if (errCode != null && errCode == 0) {
            Log.d("upsilon", "WXEntryActivity ok")
        } else {
            Log.d("upsilon", "WXEntryActivity error")
        }
    }
}
