/*
 * Fills a triangle in a colour resource, with its base along the top edge and its tip at the
 * bottom centre. The paint and path are set up once in the constructor and used on every draw.
 */
package com.lorrelix.homeinn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.lorrelix.homeinn.R;

public class PixelView extends View {
    private Paint paint = new Paint();
    private Path path;

    public PixelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PixelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The fill colour comes from the map_tip_bg_color resource. The paint fills the shape with
        // anti-aliased edges.
        paint.setColor(context.getResources().getColor(R.color.map_tip_bg_color));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The triangle is sized from the canvas dimensions. For example, 20x10 gives the corners
        // (0,0), (20,0) and (10,10).
        final int w = canvas.getWidth();
        final int h = canvas.getHeight();

        path.moveTo(0,0);
        path.lineTo(w,0);
        path.lineTo(w/2,h);
        path.close();
        canvas.drawPath(path,paint);

    }
}
