package com.zxing.google.android.decoding;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.zxing.google.BarcodeFormat;
import com.zxing.google.DecodeFormat;
import com.zxing.google.Result;
import com.zxing.google.ScanResult;
import com.zxing.google.android.callback.CaptureCallback;
import com.zxing.google.android.callback.ScanResultCallback;
import com.zxing.google.android.camera.CameraManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Decodes the camera's preview frames with ZXing core, limited to the given formats (all when null), and hands the
 * first barcode found to the screen on the main thread. Created once the camera driver is open.
 */
public final class CaptureActivityHandler extends Handler implements CameraManager.FrameListener {
    private static final int DECODED = 1;

    private interface Sink {
        void deliver(com.google.zxing.Result result, Bitmap barcode);
    }

    private final MultiFormatReader reader = new MultiFormatReader();
    private final Sink sink;
    private boolean running = true;

    public CaptureActivityHandler(final CaptureCallback callback, Vector<BarcodeFormat> formats, String characterSet) {
        this(names(formats), characterSet, new Sink() {
            @Override
            public void deliver(com.google.zxing.Result result, Bitmap barcode) { callback.handleDecode(new Result(result), barcode); }
        });
        callback.drawViewfinder();
    }

    public CaptureActivityHandler(final ScanResultCallback callback, Vector<DecodeFormat> formats, String characterSet) {
        this(names(formats), characterSet, new Sink() {
            @Override
            public void deliver(com.google.zxing.Result result, Bitmap barcode) { callback.handleDecode(new ScanResult(result), barcode); }
        });
        callback.drawViewfinder();
    }

    /** For a host screen that takes no decode result: frames are decoded, and nothing is reported. */
    public CaptureActivityHandler(Fragment host, Vector<com.google.zxing.BarcodeFormat> formats, String characterSet) {
        this(names(formats), characterSet, new Sink() {
            @Override
            public void deliver(com.google.zxing.Result result, Bitmap barcode) {}
        });
    }

    private CaptureActivityHandler(List<String> formats, String characterSet, Sink sink) {
        super(Looper.getMainLooper());
        this.sink = sink;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (formats != null) {
            List<com.google.zxing.BarcodeFormat> possible = new ArrayList<>();
            for (String name : formats) possible.add(com.google.zxing.BarcodeFormat.valueOf(name));
            hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        }
        if (characterSet != null) hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        reader.setHints(hints);
        CameraManager.get().setFrameListener(this);
    }

    private static List<String> names(Collection<? extends Object> formats) {
        if (formats == null || formats.isEmpty()) return null;
        List<String> names = new ArrayList<>();
        for (Object format : formats) names.add(format.toString());
        return names;
    }

    @Override
    public void onFrame(Bitmap frame) {
        if (!running) return;
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            com.google.zxing.Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            running = false;
            obtainMessage(DECODED, new Object[]{result, frame}).sendToTarget();
        } catch (NotFoundException e) {
            // no barcode in this frame: wait for the next one
        } finally {
            reader.reset();
        }
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == DECODED) {
            Object[] decoded = (Object[]) message.obj;
            sink.deliver((com.google.zxing.Result) decoded[0], (Bitmap) decoded[1]);
        }
    }

    /** Stops decoding and drops pending results. */
    public void quitSynchronously() {
        running = false;
        CameraManager.get().setFrameListener(null);
        removeMessages(DECODED);
    }
}
