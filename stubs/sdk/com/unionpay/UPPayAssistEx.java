// Stand-in for UnionPay's UPPayAssistEx (payment). A pay call answers through the activity's onActivityResult
// (request code 10) with extra "pay_result": "cancel" (unpaid) unless a test has called setPayResult("success").
// No secure-element pay is available (getSEPayInfo answers onError) unless a test has called setSEPayInfo.
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import java.lang.reflect.Method;

public class UPPayAssistEx {
    private static String payResult = "cancel";

    private static String seName, seType;

    public static void setPayResult(String result) { payResult = result; }

    /** The phone's secure element as a device would report it; null type for none. */
    public static void setSEPayInfo(String name, String type) { seName = name; seType = type; }

    public static int startPay(Context context, String spId, String sysProvider, String orderInfo, String mode) {
        answer(context);
        return 0;
    }

    public static int startSEPay(Context context, String spId, String sysProvider, String orderInfo, String mode, String seType) {
        answer(context);
        return 0;
    }

    public static int getSEPayInfo(Context context, UPQuerySEPayInfoCallback callback) {
        if (seType == null) callback.onError(null, null, "01", "no secure element");
        else callback.onResult(seName, seType, 1, null);
        return 0;
    }

    private static void answer(Context context) {
        if (!(context instanceof Activity)) return;
        final Activity activity = (Activity) context;
        final Intent data = new Intent().putExtra("pay_result", payResult);
        payResult = "cancel";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    m.setAccessible(true);
                    // Called straight on the next main-looper turn with no screen shown; with
                    // UnionPay the result arrives only after its pay screen closes.
                    m.invoke(activity, 10, Activity.RESULT_OK, data);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
