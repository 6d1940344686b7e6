// Stand-in for Umeng share SDK's com.umeng.socialize.UMShareConfig.
package com.umeng.socialize;

public class UMShareConfig {
    private boolean needAuthOnGetUserInfo;

    public boolean isNeedAuthOnGetUserInfo() { return needAuthOnGetUserInfo; }
    public void setNeedAuthOnGetUserInfo(boolean need) { needAuthOnGetUserInfo = need; }
}
