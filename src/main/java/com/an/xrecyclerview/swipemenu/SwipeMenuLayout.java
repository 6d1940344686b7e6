/*
 * Row container that holds the content and a SwipeMenuView side by side and opens the menu by
 * scrolling its own x offset. The content fills the row and the menu is laid out just past the
 * right edge, so a scroll of dx shows dx pixels of it. swipeMenu follows a drag, settleMenu snaps
 * on release and closeMenu returns to 0. The open checks compare getScrollX with the menu width.
 */
package com.an.xrecyclerview.swipemenu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A list row with its swipe menu to the right of the content; swiping left scrolls the menu into view.
 */
public class SwipeMenuLayout extends ViewGroup {
    /** No menu to swipe to. */
    public static final int DIRECTION_NONE = 0x00020001;
    /** The menu opens by swiping left. */
    public static final int DIRECTION_LEFT = 0x00020002;

    private final View content;
    private final SwipeMenuView menuView;

    public SwipeMenuLayout(Context context, View content, SwipeMenuView menuView) {
        super(context);
        this.content = content;
        this.menuView = menuView;
        addView(content);
        addView(menuView);
    }

    /**
     * A menu of zero width, e.g. one with no buttons, cannot be swiped.
     */
    public int getSwipeDirection() { return menuView.getMenuWidth() > 0 ? DIRECTION_LEFT : DIRECTION_NONE; }

    /** Shows dx pixels of the menu (0 = closed, menu width = open). */
    public void swipeMenu(int dx, boolean canSwipe) {
        if (!canSwipe) return;
        // Clamped to 0..menu width: with a 200 px menu, dx 250 gives 200 and dx -30 gives 0.
        scrollTo(Math.max(0, Math.min(menuView.getMenuWidth(), dx)), 0);
    }

    /** On release: opens the menu after a left fling or when more than half of it shows, else closes it. */
    public void settleMenu(boolean flingLeft, int dx) {
        // Half the width uses integer division; with 200 px, dx 120 opens the menu and dx 100
        // closes it.
        if (flingLeft || dx > menuView.getMenuWidth() / 2) {
            scrollTo(menuView.getMenuWidth(), 0);
        } else {
            closeMenu();
        }
    }

    public void closeMenu() { scrollTo(0, 0); }

    /**
     * Needs a non-zero width, or else a closed row at scroll 0 would count as open.
     */
    public boolean isMenuOpen() { return menuView.getMenuWidth() > 0 && getScrollX() >= menuView.getMenuWidth(); }

    public boolean isMenuPartlyOpen() { return getScrollX() > 0 && getScrollX() < menuView.getMenuWidth(); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        // Takes the parent's width, or the content's own width when the parent sets no limit.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? content.getMeasuredWidth() : MeasureSpec.getSize(widthMeasureSpec);
        int height = content.getMeasuredHeight();
        // The menu gets exactly its summed button width and the content's height.
        menuView.measure(MeasureSpec.makeMeasureSpec(menuView.getMenuWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        content.layout(0, 0, width, content.getMeasuredHeight());
        // Placed right after the row's width, so it is hidden until scrolled.
        menuView.layout(width, 0, width + menuView.getMenuWidth(), content.getMeasuredHeight());
    }
}
