/*
 * A ViewPager that advances itself every 3000 ms through a Handler message loop and pauses while
 * the user touches it. A touch listener stops auto-scroll on press and restarts it on release or
 * cancel. It reports a click only if the finger stayed within 4 px, and tells an optional listener
 * when a drag starts and when the touch ends. The page counter used by auto-scroll changes only
 * through the handler and setCurrentPos.
 */
package com.lorrelix.homeinn.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AdsPager extends ViewPager {

    private int currentPage;

    private boolean autoScrolling = false;

    /**
     * Message 1 is the auto-scroll tick. Each tick moves one page forward with animation and then
     * schedules the next tick itself.
     */
    private Handler autoScrollHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 1){
                autoScrolling = true;
                currentPage++;
                // The counter wraps only once it is greater than the count. With 3 pages it steps
                // 1, 2, 3 and then goes to 0.
                if (currentPage > getAdapter().getCount()) {
                    currentPage = 0;
                }

                setCurrentItem(currentPage, true);

                // Rescheduling from inside the handler keeps the loop running until stopAutoScroll
                // removes pending message 1.
                sendEmptyMessageDelayed(1,3000);
            }
        }
    };
    private AdsPagerListener listener;

    public void setListener(AdsPagerListener listener) {
        this.listener = listener;
    }


    private void initTouchListener (){

        // The listener always returns false, so every event still reaches the ViewPager's own
        // touch handling and swiping keeps working.
        this.setOnTouchListener(new OnTouchListener() {

            float startX = 0;
            float startY = 0;

            boolean clickable = true;

            boolean consumed = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()){

                    case MotionEvent.ACTION_DOWN:
                        // Each new press resets the click and drag state and pauses auto-scroll,
                        // so the pager does not move under the finger.
                        clickable = true;
                        consumed = false;
                        stopAutoScroll();
                        startX = event.getX();
                        startY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float offsetX = event.getX() - startX;
                        float offsetY = event.getY() - startY;
                        if (clickable) {
                            // Moving more than 4 px along either axis turns the gesture into a
                            // drag. onDragStarted then fires once per gesture, because clickable
                            // stays false until the next press.
                            if ((offsetX > 4)
                                    | (offsetX < -4)
                                    | (offsetY > 4)
                                    | (offsetY < -4)) {
                                if (listener != null) {
                                    listener.onDragStarted();
                                }
                                clickable = false;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A release counts as a click only when no drag was detected since the
                        // press.
                        if (clickable) {
                            performClick();
                        }
                        if (listener != null) {
                            listener.onTouchReleased();
                        }
                        startAutoScroll();
                        break;
                    // A cancelled gesture resumes auto-scroll like a release but never counts as a
                    // click.
                    case MotionEvent.ACTION_CANCEL:
                        if (listener != null) {
                            listener.onTouchReleased();
                        }
                        startAutoScroll();
                        break;
                    default:
                        break;
                }
                return consumed;
            }
        });

    }

    public AdsPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchListener();

    }

    /**
     * The flag stops a second call from queuing a second tick chain, which would double the scroll
     * rate.
     */
    public void startAutoScroll() {
        if (!autoScrolling) {
            autoScrolling = true;
            autoScrollHandler.sendEmptyMessageDelayed(1,3000);
        }
    }


    /**
     * Only sets the counter. The next tick shows pos + 1, and the pager is not moved now.
     */
    public void setCurrentPos(int pos){
        this.currentPage = pos;
    }

    /**
     * Clearing the flag lets a later startAutoScroll schedule again. Removing message 1 cancels
     * any tick already queued.
     */
    public void stopAutoScroll() {
        autoScrolling = false;
        autoScrollHandler.removeMessages(1);
    }

    public interface AdsPagerListener{

        void onDragStarted();

        void onTouchReleased();
    }
}
