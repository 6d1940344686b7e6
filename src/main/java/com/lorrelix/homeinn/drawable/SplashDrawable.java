/*
 * Draws a bitmap that covers its whole bounds, center-crop style, for use as a splash image. The
 * constructor takes a bitmap only from a BitmapDrawable, and stores the given colour in the paint
 * used for drawing. On each draw, the code works out a uniform scale and a centring offset from
 * the bitmap size and the bounds. It applies them through a reused matrix inside a canvas save and
 * restore.
 */
package com.lorrelix.homeinn.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class SplashDrawable extends BitmapDrawable{

    private Matrix mDrawMatrix;
    private Paint defaultBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

    public SplashDrawable() {
        this(null, Color.WHITE);
    }

    public SplashDrawable(Drawable drawable, int backgroundColor) {
        // Only a BitmapDrawable supplies a bitmap. Any other drawable, or null, leaves the bitmap
        // null, and then draw paints nothing.
        super(null, drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null);
        defaultBackgroundPaint.setColor(backgroundColor);
        mDrawMatrix = new Matrix();
    }


    @Override
    public void draw(Canvas canvas) {

        // The matrix is concatenated onto the canvas, so restoring to this count keeps the scale
        // and translate from affecting later drawing on the same canvas.
        int saveCount = canvas.save();
        final Rect r = getBounds();
        final int h = r.height();
        final int w = r.width();

        Log.d("splashdrawable","bitmap = " + getBitmap());
        if (getBitmap() != null) {
            final int intrinsicHeight = getBitmap().getHeight();
            final int intrinsicWidth = getBitmap().getWidth();
            float scale;
            float dx = 0, dy = 0;
            // Center-crop: scale to cover the bounds, then center the overflow
            if (intrinsicWidth * h > w * intrinsicHeight) {
                scale = h / (float) intrinsicHeight;
                dx = (w - intrinsicWidth * scale) * 0.5f;
            } else {
                scale = w / (float) intrinsicWidth;
                dy = (h - intrinsicHeight * scale) * 0.5f;
            }
            mDrawMatrix.reset();
            mDrawMatrix.setScale(scale, scale);
            // The offset is rounded to whole pixels after scaling, so the crop is centred on a
            // pixel boundary.
            mDrawMatrix.postTranslate(Math.round(dx), Math.round(dy));
            canvas.concat(mDrawMatrix);
            canvas.drawBitmap(getBitmap(), 0, 0, defaultBackgroundPaint);
        }
        canvas.restoreToCount(saveCount);
    }
}
