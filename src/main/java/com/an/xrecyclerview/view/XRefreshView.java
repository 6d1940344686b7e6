/*
 * Strip whose height is driven from outside: the container starts at height 0, and
 * setVisibleHeight grows it as the user pulls. The content sits at the container's bottom, so it
 * slides into view. setState switches between the arrow and the progress bar and picks the tip for
 * states 0 to 5, and onMove turns the arrow once the pull passes the content's full height. hide
 * and reset collapse the strip and restore it to its current state.
 */
package com.an.xrecyclerview.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Pull-to-refresh header or load-more footer of {@link XRecyclerView}: a strip whose visible height follows the pull,
 * showing an arrow, a progress bar and a tip. States: 0 pull to refresh, 1 release to refresh, 2 refreshing,
 * 3 pull to load more, 4 release to load more, 5 loading.
 */
public class XRefreshView extends LinearLayout {
    protected final FrameLayout container;
    protected final LinearLayout content;
    protected final ImageView arrow;
    protected final ProgressBar progress;
    protected final TextView tip;
    protected final TextView time;
    /**
     * Tips for states 5 and 3. setLoadText and setMoreText replace them from string resources,
     * taking effect at the next setState(5) or showFooterPullTip.
     */
    private String loadText = "正在加载...";
    private String moreText = "上拉加载更多";
    private int visibleHeight;
    /**
     * Last state passed to setState, 0 at start; reset re-applies it.
     */
    private int state;
    private int style;
    /**
     * Shared by setPullRefreshEnable and setLoadMoreEnable, so the later call wins.
     */
    protected boolean enabled = true;

    public XRefreshView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        container = new FrameLayout(context);
        content = new LinearLayout(context);
        content.setOrientation(HORIZONTAL);
        content.setGravity(Gravity.CENTER);
        // 12 dp of padding converted to pixels; e.g. density 2.0 gives 24 px on every side.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);
        arrow = new ImageView(context);
        progress = new ProgressBar(context);
        progress.setVisibility(GONE);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setGravity(Gravity.CENTER);
        tip = new TextView(context);
        time = new TextView(context);
        time.setVisibility(GONE);
        texts.addView(tip);
        texts.addView(time);
        content.addView(arrow);
        content.addView(progress);
        content.addView(texts);
        // Bottom gravity keeps the content at the container's bottom edge, so a partial height
        // shows the lower part first.
        container.addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Starts at height 0 and stays hidden until setVisibleHeight is called.
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    public int getVisibleHeight() { return visibleHeight; }

    public void setVisibleHeight(int height) {
        // Negative heights are clamped, so -20 becomes 0.
        visibleHeight = Math.max(0, height);
        LayoutParams lp = (LayoutParams) container.getLayoutParams();
        lp.height = visibleHeight;
        container.setLayoutParams(lp);
    }

    public int getLoadMorePullUpDistance() { return getVisibleHeight(); }

    public void setLoadMorePullUpDistance(int distance) { setVisibleHeight(distance); }

    /** Height of the strip's content when fully shown. */
    public int getRealHeaderContentHeight() {
        int width = getWidth();
        // Measured with the current width, or unbounded before the view has a width, and always
        // unbounded in height, so the result does not depend on the visible height.
        content.measure(width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return content.getMeasuredHeight();
    }

    public int getState() { return state; }

    public void setState(int state) {
        this.state = state;
        // Only states 2 and 5 show the progress bar in place of the arrow.
        boolean busy = state == 2 || state == 5;
        progress.setVisibility(busy ? VISIBLE : GONE);
        arrow.setVisibility(busy ? GONE : VISIBLE);
        // A state outside 0 to 5 changes only the arrow and progress visibility, and the tip stays
        // as it was.
        switch (state) {
            case 0: showPullTip(); break;
            case 1: showReleaseTip(); break;
            case 2: tip.setText("正在刷新..."); break;
            case 3: showFooterPullTip(); break;
            case 4: showFooterReleaseTip(); break;
            case 5: tip.setText(loadText); break;
        }
    }

    public void startRefreshing() { setState(2); }

    public void startLoading() { setState(5); }

    /** Follows the pull: the arrow turns once the pull passes the content height. */
    public void onMove(float height) { arrow.setRotation(height > getRealHeaderContentHeight() ? 180f : 0f); }

    public void showPullTip() { tip.setText("下拉刷新"); }

    public void showReleaseTip() { tip.setText("释放立即刷新"); }

    public void showFooterPullTip() { tip.setText(moreText); }

    public void showFooterReleaseTip() { tip.setText("释放加载更多"); }

    public void setLoadText(int resId) { loadText = getContext().getString(resId); }

    public void setMoreText(int resId) { moreText = getContext().getString(resId); }

    public void setHeaderIcon(int resId) { arrow.setImageResource(resId); }

    /**
     * The time line stays hidden until the first call.
     */
    public void setRefreshTime(String text) {
        time.setText(text);
        time.setVisibility(VISIBLE);
    }

    public void setPullRefreshEnable(boolean enable) { enabled = enable; }

    public void setLoadMoreEnable(boolean enable) { enabled = enable; }

    public void setStyle(int style) { this.style = style; }

    /** Hides the strip. */
    public void hide() {
        setVisibleHeight(0);
        // The content is hidden as well, so a later setVisibleHeight shows an empty strip until
        // reset is called.
        content.setVisibility(GONE);
    }

    /** Shows the strip's content again after {@link #hide()}. */
    public void reset() {
        content.setVisibility(VISIBLE);
        // Clears any turn that onMove left on the arrow.
        arrow.setRotation(0f);
        // Re-applying the stored state restores the tip and the arrow or progress visibility.
        setState(state);
    }
}
