/*
 * A RecyclerView that reports taps landing where no child view is drawn. setBlankListener stores
 * the callback and builds a gesture detector that flags single taps. onTouchEvent consumes such a
 * tap only when no child lies under the touch point, and passes every other event to normal
 * RecyclerView handling.
 */
package com.lorrelix.homeinn.view;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class BlankRecyclerView extends RecyclerView {

    private BlankListener blankListener;
    private GestureDetectorCompat gestureDetector;

    public BlankRecyclerView(Context context) {
        super(context);
    }

    public BlankRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlankRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The gesture detector is created only here, and onTouchEvent uses it and the listener without
     * a null check. This method has to run before the view receives touches.
     */
    public void setBlankListener(BlankListener blankListener) {
        this.blankListener = blankListener;
        gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener(){

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector return true for the up event of a single tap,
                // which is the signal onTouchEvent acts on.
                return true;
            }

        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (gestureDetector.onTouchEvent(e)) {
            // findChildViewUnder returns null when the tap falls in empty space, such as below the
            // last item. Only then is the event consumed as a blank click.
            if (findChildViewUnder(e.getX(), e.getY()) == null) {
                blankListener.onBlankClick();
                return true;
            }else {
                return super.onTouchEvent(e);
            }
        }else {
            return super.onTouchEvent(e);
        }
    }



    public interface BlankListener {

        void onBlankClick();

    }
}
