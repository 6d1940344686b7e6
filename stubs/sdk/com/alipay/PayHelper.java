// Stand-in for the app's Alipay pay helper (payment). It answers on the handler with what == 1 and an Alipay result
// string: cancelled (6001, unpaid) unless a test has called setPaid(true) for the next payment.
package com.alipay;

import android.app.Activity;
import android.os.Handler;

public class PayHelper {
    private static boolean paid;

    public static void setPaid(boolean value) { paid = value; }

    public static void pay(Activity activity, String orderInfo, Handler handler) {
        String result = paid ? "resultStatus={9000};memo={};result={" + orderInfo + "}"
                : "resultStatus={6001};memo={};result={}";
        paid = false;
        handler.obtainMessage(1, result).sendToTarget();
    }
}
