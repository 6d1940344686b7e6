// Stand-in for Android-PullToRefresh's PullToRefreshBase (the library is served only as an apklib): wraps one
// scrolling view; in PULL_FROM_END mode a release after pulling up past 48dp at the end of the content calls
// OnRefreshListener.onRefresh until onRefreshComplete().
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    public enum Mode { DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> listener;
    private boolean refreshing;
    private float downY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the content is scrolled to its end. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() { return refreshableView; }

    public final void setMode(Mode mode) { this.mode = mode; }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) { this.listener = listener; }

    /**
     * This stub ignores the setting, unlike the library, which uses it to let the content scroll
     * during a refresh.
     */
    public final void setScrollingWhileRefreshingEnabled(boolean allow) {}

    public final void onRefreshComplete() { refreshing = false; }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float pull = downY - event.getY();
            float threshold = 48 * getResources().getDisplayMetrics().density;
            // Only a pull up at the end refreshes, so PULL_FROM_START never does here, unlike the
            // library, which refreshes on a pull down from the start.
            if ((mode == Mode.PULL_FROM_END || mode == Mode.BOTH) && !refreshing && pull > threshold
                    && isReadyForPullEnd() && listener != null) {
                refreshing = true;
                listener.onRefresh(this);
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
