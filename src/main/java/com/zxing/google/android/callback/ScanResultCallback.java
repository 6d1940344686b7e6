package com.zxing.google.android.callback;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;

import com.zxing.google.ScanResult;
import com.zxing.google.android.view.ViewfinderView;

/** The activation-scan screen a {@link com.zxing.google.android.decoding.CaptureActivityHandler} reports to. */
public interface ScanResultCallback {
    Handler getHandler();

    void drawViewfinder();

    void handleDecode(ScanResult result, Bitmap barcode);

    ViewfinderView getViewfinderView();

    void setResultIntent(Intent data);

    void finishActivity();

    void launchIntent(Intent data);
}
