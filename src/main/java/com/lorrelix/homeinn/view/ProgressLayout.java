/*
 * A LinearLayout whose own touch listener always consumes events. Any listener passed to
 * setOnTouchListener is ignored and the internal blocker is installed instead, so callers cannot
 * replace it.
 */
package com.lorrelix.homeinn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class ProgressLayout extends LinearLayout {

    private TouchBlocker touchBlocker;


    private class TouchBlocker implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    }

    public ProgressLayout(Context context) {
        this(context, null);
    }

    public ProgressLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // touchBlocker has to be assigned before the next line, because the override installs this
        // field whatever argument it is given.
        touchBlocker = new TouchBlocker();
        this.setOnTouchListener(null);

    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        // The argument is discarded, so even null installs the event-consuming listener.
        super.setOnTouchListener(touchBlocker);
    }

}
