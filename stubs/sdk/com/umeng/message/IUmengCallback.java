// Stand-in for Umeng push SDK's com.umeng.message.IUmengCallback (answer of enable/disable).
package com.umeng.message;

public interface IUmengCallback {
    void onSuccess();
    void onFailure(String code, String message);
}
