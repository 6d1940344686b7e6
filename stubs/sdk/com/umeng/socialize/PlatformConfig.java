// Stand-in for Umeng share SDK's com.umeng.socialize.PlatformConfig: keeps the platform keys the app sets.
package com.umeng.socialize;

import java.util.HashMap;
import java.util.Map;

public class PlatformConfig {
    public static final Map<String, String[]> configs = new HashMap<>();

    public static void setQQZone(String id, String key) { configs.put("QQ", new String[]{id, key}); }
    public static void setWeixin(String id, String secret) { configs.put("WEIXIN", new String[]{id, secret}); }
    public static void setSinaWeibo(String key, String secret, String redirectUrl) {
        configs.put("SINA", new String[]{key, secret, redirectUrl});
    }
}
