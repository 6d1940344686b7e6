// Stand-in for Umeng share SDK's com.umeng.socialize.weixin.view.WXCallbackActivity: WeChat's callback activity,
// which hands WeChat's answers to onReq/onResp and then closes.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * No onCreate reads WeChat's intent here, unlike Umeng's activity.
 */
public class WXCallbackActivity extends Activity implements IWXAPIEventHandler {
    @Override public void onReq(BaseReq req) { finish(); }
    @Override public void onResp(BaseResp resp) { finish(); }
}
