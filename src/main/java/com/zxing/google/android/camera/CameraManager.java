package com.zxing.google.android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The scanner's camera. There is no camera preview here: the picture in front of the camera is handed in with
 * {@link #showFrame(Bitmap)}, and while the driver is open it goes to the frame listener (the decoding handler).
 */
public final class CameraManager {
    /** Receives preview frames. */
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }

    private static CameraManager instance;
    private final Context context;
    private boolean open;
    private FrameListener listener;

    private CameraManager(Context context) { this.context = context; }

    public static void initialize(Context context) {
        if (instance == null) instance = new CameraManager(context.getApplicationContext());
    }

    public static void init(Context context) { initialize(context); }

    public static CameraManager get() { return instance; }

    public void openDriver(SurfaceHolder holder) throws IOException {
        if (holder == null) throw new IOException("no preview surface");
        open = true;
    }

    public void closeDriver() {
        open = false;
        listener = null;
    }

    public void setFrameListener(FrameListener frameListener) { listener = frameListener; }

    /** Puts a picture in front of the camera; it is previewed (and decoded) only while the driver is open. */
    public void showFrame(Bitmap frame) {
        if (open && listener != null) listener.onFrame(frame);
    }
}
