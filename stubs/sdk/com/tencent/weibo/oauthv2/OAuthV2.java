// Stand-in for Tencent Weibo's OAuthV2: the sign-in result its auth screen hands back in an intent; status 0 = authorised.
package com.tencent.weibo.oauthv2;

import java.io.Serializable;

public class OAuthV2 implements Serializable {
    private int status;
    public int getStatus() { return status; }
}
