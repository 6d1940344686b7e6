// Stand-in for Alipay's AuthTask (third-party sign-in): answers cancelled (resultStatus 6001) unless a test has
// handed the next answer to setNextResult.
package com.alipay.sdk.app;

import android.app.Activity;
import java.util.HashMap;
import java.util.Map;

public class AuthTask {
    private static Map<String, String> nextResult;

    public static void setNextResult(Map<String, String> result) { nextResult = result; }

    public AuthTask(Activity activity) {}

    /**
     * Ignores both arguments, whereas Alipay's authV2 sends authInfo to Alipay and waits.
     */
    public Map<String, String> authV2(String authInfo, boolean showLoading) {
        Map<String, String> result = nextResult;
        nextResult = null;
        if (result != null) return result;
        result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "");
        result.put("result", "");
        return result;
    }
}
