package com.zxing.google.android.callback;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;

import com.zxing.google.Result;
import com.zxing.google.android.view.ViewfinderView;

/** The screen a {@link com.zxing.google.android.decoding.CaptureActivityHandler} reports to. */
public interface CaptureCallback {
    ViewfinderView getViewfinderView();

    Handler handler();

    void handleDecode(Result result, Bitmap barcode);

    void drawViewfinder();

    void result(int resultCode, Intent data);

    void quit();

    void start(Intent intent);
}
