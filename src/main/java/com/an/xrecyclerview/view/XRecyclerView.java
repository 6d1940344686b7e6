/*
 * Extends RecyclerView with pull-down refresh, pull-up load-more and horizontal swipe menus on
 * rows. setAdapter wraps the caller's adapter in a SwipeMenuAdapter that supplies the header and
 * footer views and builds menus through the creator, and an observer forwards the inner adapter's
 * positional changes shifted by one to make room for the header row. onInterceptTouchEvent decides
 * whether a move is horizontal or vertical; onTouchEvent then either slides the touched row's menu
 * or grows the header or footer by a damped distance. On release, a pull past the measured content
 * height starts refresh or load-more, and a Scroller driven by computeScroll animates the header
 * or footer to its resting height. Callers end each cycle with refreshComplete or
 * loadMoreComplete, which clear the busy flags before the views retract.
 */
package com.an.xrecyclerview.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.an.xrecyclerview.swipemenu.SwipeMenu;
import com.an.xrecyclerview.swipemenu.SwipeMenuAdapter;
import com.an.xrecyclerview.swipemenu.SwipeMenuCreator;
import com.an.xrecyclerview.swipemenu.SwipeMenuLayout;
import com.an.xrecyclerview.swipemenu.SwipeMenuView;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.zhl.dragablerecyclerview.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * RecyclerView wrapper
 *
 * @see RecyclerView
 */
public class XRecyclerView extends RecyclerView {

    /**
     * What the current gesture has actually done, recorded while moving and read on release to
     * pick between settling a menu and finishing a pull; reset to none after every release.
     */
    private final static int TOUCH_STATE_NONE = 0;
    private final static int TOUCH_STATE_X = 1;
    private final static int TOUCH_STATE_Y = 2;

    // direction of the current gesture: not decided yet, horizontal or vertical
    private final static int GESTURE_NONE = 0x00010001;
    /**
     * Values sit in a range apart from the touch states and directions, so the three kinds of
     * state cannot be mistaken for one another.
     */
    private final static int GESTURE_X = 0x00010002;
    private final static int GESTURE_Y = 0x00010003;

    /**
     * Sentinel for swipeDirection; onTouchEvent passes only whether the direction differs from it
     * to swipeMenu.
     */
    private final static int DIRECTION_NONE = 0x00020001;

    /**
     * Full content heights measured after the first layout of each view; zero until then. A pull
     * must exceed them to arm a refresh or load-more, and they are the resting heights while busy.
     */
    private int headerContentHeight;
    private int footerContentHeight;
    /**
     * Values for scrollTarget, telling computeScroll whether the running Scroller animation drives
     * the header or the footer.
     */
    private static final int SCROLLBACK_HEADER = 0;
    private static final int SCROLLBACK_FOOTER = 1;

    /**
     * gestureState is fixed once a move passes the touch slop and stays until release, so a
     * gesture cannot switch from vertical to horizontal midway.
     */
    private int touchState = TOUCH_STATE_NONE;
    private int gestureState = GESTURE_NONE;
    private int swipeDirection = DIRECTION_NONE;
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;

    /**
     * Row whose menu is being swiped or is open; set on a down over a SwipeMenuLayout and cleared
     * when another row is touched or a vertical pull closes it.
     */
    private SwipeMenuLayout swipedMenuLayout;
    private LinearLayout.LayoutParams childLayoutParams;
    private GestureDetectorCompat gestureDetector;
    private Scroller scroller;
    private XRefreshView headerView;
    private XRefreshView footerView;
    private TextView headerTagView;
    private SwipeMenuCreator menuCreator;
    private OnPullRefreshListener pullRefreshListener;
    private OnSwipeMenuItemClickListener menuItemClickListener;
    private SwipeMenuAdapter wrapperAdapter;

    /**
     * Set by the gesture listener when a leftward fling is seen; settleMenu uses it on release to
     * decide how the menu settles.
     */
    private boolean flingLeft;
    /**
     * -1 means no previous raw y is known; onTouchEvent seeds it from the first event after a
     * release so the first move gives a zero delta instead of a jump.
     */
    private float lastRawY = -1;
    private float downX, downY;
    private float deltaX, deltaY;
    /**
     * Child index, not adapter position, of the row hit by the last down, or -1 if none; the menu
     * click handler turns it back into an adapter position.
     */
    private int touchedPosition;
    private boolean swipeEnabled = false;
    private boolean pullRefreshEnabled = true;
    private boolean refreshing = false;
    private boolean loadingMore;
    private boolean loadMoreEnabled = true;
    /**
     * Written by smoothScrollHeader and smoothScrollFooter just before starting the Scroller.
     */
    private int scrollTarget;


    public interface OnPullRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    //定义接口方法
    public interface OnSwipeMenuItemClickListener {
        void onMenuItemClick(int adapterPosition, Adapter<ViewHolder> viewHolder, SwipeMenu menu, int menuPosition);
    }

    /** {@link OnPullRefreshListener} under its short name: a() refresh, b() load more. */
    public interface b extends OnPullRefreshListener {
        /**
         * Implementers supply only a() and b(); the default methods route the long-named callbacks
         * to them, so such an object can be passed to setPullRefreshListener directly.
         */
        void a();

        void b();

        @Override
        default void onRefresh() { a(); }

        @Override
        default void onLoadMore() { b(); }
    }

    /** Another short name of {@link OnPullRefreshListener}. */
    public interface b_2 extends b {
    }

    /** {@link OnSwipeMenuItemClickListener} under its short name. */
    public interface c extends OnSwipeMenuItemClickListener {
        /**
         * Implementers supply only this method; the default onMenuItemClick forwards all four
         * arguments to it unchanged.
         */
        void a(int adapterPosition, Adapter<ViewHolder> adapter, com.an.xrecyclerview.swipemenu.a_2 menu, int menuPosition);

        @Override
        default void onMenuItemClick(int adapterPosition, Adapter<ViewHolder> adapter, SwipeMenu menu, int menuPosition) {
            a(adapterPosition, adapter, menu, menuPosition);
        }
    }

    public XRecyclerView(Context context) {
        this(context, null);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        // Style -1 is handed to the super constructor; every constructor path ends in init.
        this(context, attrs, -1);
    }

    public XRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Init
     *
     * @param context Context
     */
    private void init(final Context context) {
        // Touch slop decides when a move becomes a horizontal or vertical gesture; the fling
        // limits are read by the fling check below.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();

        childLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // Both views share one match-parent, wrap-content parameter object, which setRefreshHeader
        // and setLoadMoreFooter also apply to replacement views.
        headerView = new XRefreshHeader(context);
        headerView.setLayoutParams(childLayoutParams);
        headerTagView = (TextView) (headerView).findViewById(R.id.header_tag);

        footerView = new XRefreshFooter(context);
        footerView.setLayoutParams(childLayoutParams);

        // Heights are read in a layout callback because the views have no measured size yet at
        // construction time.
        measureHeaderAndFooter();

        GestureDetector.SimpleOnGestureListener lis = new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // Each new gesture starts by clearing the fling flag, so a fling only counts for
                // the gesture in which it happened.
                flingLeft = false;
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The first event can be null when the down was not delivered to the detector, so
                // no direction can be derived.
                if (e1 == null) {
                    return false;
                }
                // Counts as a left fling when the finger ended more than minFlingVelocity pixels
                // left of where it started and the horizontal velocity is under the maximum.
                if (e1.getX() - e2.getX() > minFlingVelocity && velocityX < maxFlingVelocity) {
                    flingLeft = true;
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        };

        gestureDetector = new GestureDetectorCompat(getContext(), lis);
        scroller = new Scroller(context, new DecelerateInterpolator());
    }

    private void measureHeaderAndFooter() {
        headerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // getRealHeaderContentHeight gives the content height regardless of how much of
                // the view is currently pulled open.
                headerContentHeight = headerView.getRealHeaderContentHeight();
                if (Build.VERSION.SDK_INT >= 16) {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        footerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                footerContentHeight = footerView.getRealHeaderContentHeight();
                if (Build.VERSION.SDK_INT >= 16) {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * @param menuCreator SwipeMenuCreator
     */
    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The anonymous wrapper reads menuCreator, headerView and footerView at call time, so
        // later setters take effect on the menus and views it creates.
        wrapperAdapter = new SwipeMenuAdapter(getContext(), adapter) {

            @Override
            protected void createMenu(SwipeMenu menu) {
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
            }

            @Override
            protected View createHeaderView() {
                return headerView;
            }

            @Override
            protected View createFooterView() {
                return footerView;
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onMenuItemClick(SwipeMenuView view, SwipeMenu menu, int index) {
                // Any open menu closes before the listener runs, so the listener sees the list in
                // its settled state.
                if (swipedMenuLayout != null) {
                    swipedMenuLayout.closeMenu();
                }
                if (menuItemClickListener != null) {
                    // Converts the touched child index to an adapter position: e.g. first visible
                    // 5, touched child 2 and offset 1 gives 6. The offset becomes 2 when child 0
                    // is a header view while the first visible position is not 0.
                    View item = getChildAt(0);
                    int offset = 1;
                    if (item != null && item instanceof XRefreshHeader && getFirstVisiblePosition() != 0) {
                        offset = 2;
                    }
                    menuItemClickListener.onMenuItemClick(getFirstVisiblePosition() + touchedPosition - offset,
                            getAdapter(), menu, index);
                }
            }

        };
        // RecyclerView only ever sees the wrapper; the caller's adapter is reached through it.
        super.setAdapter(wrapperAdapter);

        // The observer is registered on the caller's adapter, and onChanged is called once at once
        // so the wrapper refreshes with the current data.
        DataChangeObserver observer = new DataChangeObserver();
        adapter.registerAdapterDataObserver(observer);
        observer.onChanged();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Same bookkeeping as the down branch of onTouchEvent, since a down that a child
                // consumes never reaches onTouchEvent.
                lastRawY = e.getRawY();
                downX = e.getX();
                downY = e.getY();
                touchedPosition = getChildPositionAt((int) e.getX(), (int) e.getY());
                View view = getChildAt(touchedPosition);
                // Touching any row other than the open one closes that open menu first, so at most
                // one menu stays open.
                if (swipeEnabled && (view == null || !view.equals(swipedMenuLayout))) {
                    if (swipedMenuLayout != null) {
                        swipedMenuLayout.closeMenu();
                        swipedMenuLayout = null;
                    }
                }
                // A row only becomes swipeable while neither a refresh nor a load-more is running.
                if (view != null && view instanceof SwipeMenuLayout && !loadingMore && !refreshing) {
                    swipedMenuLayout = (SwipeMenuLayout) view;
                    swipeDirection = swipedMenuLayout.getSwipeDirection();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float moveRawY = e.getRawY();
                float rawY = lastRawY;
                lastRawY = e.getRawY();
                deltaX = e.getX() - downX;
                deltaY = e.getY() - downY;
                if (gestureState == GESTURE_NONE) {
                    // The larger axis wins once it passes the slop: a move of dx 20, dy 5 with
                    // slop 8 is horizontal, but only when swiping is enabled; otherwise the same
                    // move stays undecided until dy passes the slop.
                    if (Math.abs(deltaX) > touchSlop && Math.abs(deltaX) > Math.abs(deltaY)
                            && swipeEnabled
                            ) {
                        gestureState = GESTURE_X;
                    } else if (Math.abs(deltaY) > touchSlop && Math.abs(deltaY) > Math.abs(deltaX)) {
                        gestureState = GESTURE_Y;
                    }
                }
                // A horizontal gesture is stolen from the children so the rest of it arrives in
                // onTouchEvent and drives the menu.
                if (gestureState == GESTURE_X) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The detector sees every event so onDown and onFling can maintain flingLeft for the
        // release.
        gestureDetector.onTouchEvent(e);
        if (lastRawY == -1) {
            lastRawY = e.getRawY();
        }
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastRawY = e.getRawY();
                downX = e.getX();
                downY = e.getY();
                touchedPosition = getChildPositionAt((int) e.getX(), (int) e.getY());
                View view = getChildAt(touchedPosition);
                if (swipeEnabled && (view == null || !view.equals(swipedMenuLayout))) {
                    if (swipedMenuLayout != null) {
                        swipedMenuLayout.closeMenu();
                        swipedMenuLayout = null;
                    }
                }
                if (view != null && view instanceof SwipeMenuLayout && !loadingMore && !refreshing) {
                    swipedMenuLayout = (SwipeMenuLayout) view;
                    swipeDirection = swipedMenuLayout.getSwipeDirection();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float moveRawY = e.getRawY();
                // The per-event raw delta drives the header and footer; deltaX and deltaY are
                // totals since the down and only decide direction and menu offset.
                float deltaRawY = moveRawY - lastRawY;
                lastRawY = e.getRawY();
                deltaX = e.getX() - downX;
                deltaY = e.getY() - downY;
                if (gestureState == GESTURE_NONE) {
                    if (Math.abs(deltaX) > touchSlop && Math.abs(deltaX) > Math.abs(deltaY)
                            && swipeEnabled
                            ) {
                        gestureState = GESTURE_X;
                    } else if (Math.abs(deltaY) > touchSlop && Math.abs(deltaY) > Math.abs(deltaX)) {
                        gestureState = GESTURE_Y;
                    }
                }
                switch (gestureState) {
                    case GESTURE_X:
                        touchState = TOUCH_STATE_X;
                        if (swipeEnabled && swipedMenuLayout != null) {
                            // The menu offset is the negated total horizontal distance, so
                            // dragging left opens it by the same number of pixels.
                            swipedMenuLayout.swipeMenu(-(int) deltaX, swipeDirection != DIRECTION_NONE);
                        }
                        return true;
                    case GESTURE_Y:
                        // A vertical drag closes a fully or partly open menu before the list
                        // scrolls or pulls.
                        if (swipeEnabled && swipedMenuLayout != null && swipedMenuLayout.isMenuOpen()) {
                            swipedMenuLayout.closeMenu();
                            swipedMenuLayout = null;
                        } else if (swipeEnabled && swipedMenuLayout != null && swipedMenuLayout.isMenuPartlyOpen()) {
                            swipedMenuLayout.closeMenu();
                            swipedMenuLayout = null;
                        }
                        touchState = TOUCH_STATE_Y;
                        // Position 0 or 1 means the header row or the first item is showing.
                        // Dividing by 1.5 damps the pull: a 30 px finger move grows the header by
                        // 20 px. An already open header also follows upward moves until it shrinks
                        // back.
                        if (getFirstVisiblePosition() <= 1 && (headerView.getVisibleHeight() > 0 || deltaRawY > 0)) {
                            float moveY = deltaRawY / 1.5f;
                            moveHeader(moveY);
                            headerView.onMove(Math.abs(moveY) + headerView.getVisibleHeight());
                        } else if (getLastVisiblePosition() >= getAdapter().getItemCount() - 2 && (footerView.getLoadMorePullUpDistance() > 0 || deltaRawY < 0)) {
                            float moveY = -deltaRawY / 1.5f;
                            moveFooter(moveY);
                            footerView.onMove(moveY + footerView.getLoadMorePullUpDistance());
                        }
                        break;
                }
                break;
            default:
                // Any action other than down or move ends the gesture: lastRawY goes back to its
                // sentinel and the states are reset below.
                lastRawY = -1f;
                switch (touchState) {
                    case TOUCH_STATE_X:
                        if (swipeEnabled && swipedMenuLayout != null) {
                            // The menu settles from the final total offset and the fling flag, and
                            // the event is consumed so the list does not also react.
                            swipedMenuLayout.settleMenu(flingLeft, -(int) deltaX);
                        }
                        touchState = TOUCH_STATE_NONE;
                        swipeDirection = DIRECTION_NONE;
                        gestureState = GESTURE_NONE;
                        return true;
                    case TOUCH_STATE_Y:
                        // A refresh starts only while the header row itself is first visible and
                        // pulled past its content height.
                        if (getFirstVisiblePosition() == 0) {
                            if (pullRefreshEnabled && headerView.getVisibleHeight() > headerContentHeight) {
                                refreshing = true;
                                headerView.startRefreshing();
                                headerView.setState(2);
                                if (pullRefreshListener != null) {
                                    pullRefreshListener.onRefresh();
                                }
                            }
                        } else if (getLastVisiblePosition() == getAdapter().getItemCount() - 1) {
                            if (loadMoreEnabled && footerView.getLoadMorePullUpDistance() > footerContentHeight) {
                                startLoadMore();
                            }
                        }
                        // The footer call runs before the header call, so if both are open the
                        // header's animation replaces the footer's in the shared Scroller.
                        smoothScrollFooter();
                        smoothScrollHeader();
                        break;
                }
                touchState = TOUCH_STATE_NONE;
                gestureState = GESTURE_NONE;
                swipeDirection = DIRECTION_NONE;
                break;
        }
        return super.onTouchEvent(e);
    }

    /**
     * Returns 0 for layout managers other than linear or staggered grid ones.
     */
    private int getFirstVisiblePosition() {
        int position = 0;
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            position = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
            // Each span reports its own first visible position, and the smallest is taken: spans
            // showing [3, 1, 2] give 1.
            int[] lastPositions = new int[staggeredGridLayoutManager.getSpanCount()];
            staggeredGridLayoutManager.findFirstVisibleItemPositions(lastPositions);
            position = findMin(lastPositions);
        }
        return position;
    }

    /**
     * Expects at least one element; the first value seeds the running maximum.
     */
    private int findMax(int[] lastPositions) {
        int max = lastPositions[0];
        for (int value : lastPositions) {
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

    private int findMin(int[] lastPositions) {
        int min = lastPositions[0];
        for (int value : lastPositions) {
            if (value < min) {
                min = value;
            }
        }
        return min;
    }


    /**
     * For a staggered grid the largest of the per-span last positions is used, so [7, 9, 8] gives
     * 9; other managers give 0.
     */
    private int getLastVisiblePosition() {
        int position = 0;
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            position = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
            int[] lastPositions = new int[staggeredGridLayoutManager.getSpanCount()];
            staggeredGridLayoutManager.findLastVisibleItemPositions(lastPositions);
            position = findMax(lastPositions);
        }
        return position;
    }

    private int getChildPositionAt(int x, int y) {
        int count = getChildCount();
        Rect rect = new Rect();
        // Walks from the last child down so that, where children overlap, the one drawn on top is
        // hit; invisible children are ignored and -1 means no child was hit.
        for (int i = count - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                child.getHitRect(rect);
                if (rect.contains(x, y)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Starts a refresh in code. The header grows by its content height and then settles: from 0 it
     * ends at exactly the content height, so smoothScrollHeader leaves it in place.
     */
    public void refresh() {
        if ((pullRefreshEnabled)) {
            refreshing = true;
            headerView.startRefreshing();
            headerView.setState(2);
            moveHeader(headerContentHeight);
            if (pullRefreshListener != null) {
                pullRefreshListener.onRefresh();
            }
            smoothScrollHeader();
        }
    }

    /**
     * Starts load-more in code: the footer opens by its content height and the listener's
     * onLoadMore is called.
     */
    public void loadMore() {
        if ((loadMoreEnabled)) {
            // start load more
            loadingMore = true;
            footerView.startLoading();
            footerView.setState(5);
            moveFooter(footerContentHeight);
            if (pullRefreshListener != null) {
                pullRefreshListener.onLoadMore();
            }
            smoothScrollHeader();
        }
    }

    /**
     * Used on release after a long pull and by the footer click; the footer is not moved here
     * because on release the pull already opened it.
     */
    private void startLoadMore() {
        // start load more
        loadingMore = true;
        footerView.startLoading();
        footerView.setState(2);
        if (pullRefreshListener != null) {
            pullRefreshListener.onLoadMore();
        }
    }

    /**
     * Adds the damped delta to the header's visible height; the tip and state only change when no
     * refresh is running, so an active refresh keeps its state while the user drags.
     */
    private void moveHeader(float moveY) {
        headerView.setVisibleHeight((int) moveY + headerView.getVisibleHeight());
        if (!refreshing) {
            if (headerView.getVisibleHeight() > headerContentHeight) {
                headerView.showReleaseTip();
                headerView.setState(1);
            } else {
                headerView.showPullTip();
                headerView.setState(0);
            }
        }
    }

    public void setRefreshTag(String string) {
        headerTagView.setText(string);
    }

    public void setFootLoadText(int resId) {
        if (footerView != null) {
            footerView.setLoadText(resId);
        }
    }

    public void setFootMoreText(int moreText) {
        if (footerView != null) {
            footerView.setMoreText(moreText);
        }
    }

    public void setHeadLoadText(int resId) {
        if (headerView != null) {
            headerView.setLoadText(resId);
        }
    }

    public void setHeadMoreText(int more) {
        if (headerView != null) {
            headerView.setMoreText(more);
        }
    }

    /**
     * Animates the header to a resting height over 300 ms. E.g. height 250 and content 100 while
     * refreshing scrolls by -150 to 100; when not refreshing it scrolls by -250 to 0.
     */
    private void smoothScrollHeader() {
        int vh = headerView.getVisibleHeight();
        if (vh == 0) {
            // not visible.
            return;
        }
        // refreshing and header isn't shown fully. do nothing.
        if (refreshing && vh <= headerContentHeight) {
            return;
        }
        int destHeight = 0; // default: scroll back to dismiss header.
        // is refreshing, just scroll back to show all the header.
        if (refreshing && vh > headerContentHeight) {
            destHeight = headerContentHeight;
        }
        scrollTarget = SCROLLBACK_HEADER;
        scroller.startScroll(0, vh, 0, destHeight - vh, 300);
        invalidate();
    }

    /**
     * The footer's new distance is its current distance plus the delta, and it is always applied,
     * even while loading; only the tip and state are held.
     */
    private void moveFooter(float moveY) {
        int dis = footerView.getLoadMorePullUpDistance() + (int) moveY;
        if (loadMoreEnabled && !loadingMore) {
            if (dis > footerContentHeight) {
                footerView.showFooterReleaseTip();
                footerView.setState(4);
            } else {
                footerView.showFooterPullTip();
                footerView.setState(3);
            }
        }
        footerView.setLoadMorePullUpDistance(dis);
    }

    @Override
    public void addOnItemTouchListener(OnItemTouchListener listener) {
        super.addOnItemTouchListener(listener);
    }

    /**
     * Same settling as the header: while loading, a footer longer than its content shrinks to the
     * content height; otherwise it retracts to 0.
     */
    private void smoothScrollFooter() {
        int hh = footerView.getLoadMorePullUpDistance();
        if (hh == 0) {
            // not visible.
            return;
        }
        // loading more, and footer isn't shown fully. do nothing.
        if (loadingMore && hh <= footerContentHeight) {
            return;
        }
        int finalHeight = 0; // default: scroll back to dismiss footer.
        // is loading more, just scroll back to show all the footer.
        if (loadingMore && hh > footerContentHeight) {
            finalHeight = footerContentHeight;
        }
        scrollTarget = SCROLLBACK_FOOTER;
        scroller.startScroll(0, hh, 0, finalHeight - hh, 300);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // The Scroller animates a height, not a scroll offset; each frame applies the current
        // value to the target view and asks for another frame until the animation ends.
        if (scroller.computeScrollOffset()) {
            if (scrollTarget == SCROLLBACK_HEADER) {
                headerView.setVisibleHeight(scroller.getCurrY());
                headerView.onMove(scroller.getCurrY());
            } else {
                footerView.setLoadMorePullUpDistance(scroller.getCurrY());
                footerView.onMove(scroller.getCurrY());
            }
            postInvalidate();
        }
        super.computeScroll();
    }


    ///////////Custom Change Style Start  ///////////////

    public void setPullRefreshEnable(boolean pullRefreshEnable) {
        // The flag and the header's own setting change together; touch handling and refresh() read
        // the flag.
        pullRefreshEnabled = pullRefreshEnable;
        headerView.setPullRefreshEnable(pullRefreshEnabled);
    }

    public void setHeaderRefreshIcon(int resId) {
        if (headerView != null) {
            headerView.setHeaderIcon(resId);
        }
    }

    public void setHeaderBg(int resId) {
        // Assumes the header is still the default XRefreshHeader; a replacement of another
        // XRefreshView type makes this cast fail.
        if (headerView != null) {
            ((XRefreshHeader) headerView).setHeaderBg(resId);
        }
    }

    public void setHeaderBackgroundColor(int color) {
        if (headerView != null) {
            ((XRefreshHeader) headerView).setHeaderBackgroundColor(color);
        }
    }


    public void setFooterBg(int resId) {
        // Assumes the footer is still the default XRefreshFooter; a replacement of another type
        // makes this cast fail.
        if (footerView != null) {
            ((XRefreshFooter) footerView).setFooterBg(resId);
        }
    }

    /**
     * @param style headerView和FooterView的样式
     */
    public void setStyleChange(int style) {
        // Applies one style value to both views.
        headerView.setStyle(style);
        footerView.setStyle(style);
    }
    ///////////Custom Change Style End  ///////////////

    public void setPullLoadMoreEnable(boolean pullLoadMoreEnable) {
        loadMoreEnabled = pullLoadMoreEnable;
        footerView.setLoadMoreEnable(loadMoreEnabled);
        // Disabling hides the footer and removes its click handler, so neither pulling past the
        // threshold nor tapping can start a load.
        if (!loadMoreEnabled) {
            footerView.hide();
            footerView.setOnClickListener(null);
        } else {
            // Enabling clears any pending load-more and resets the footer, so a stuck loading
            // state is dropped.
            loadingMore = false;
            footerView.reset();
            footerView.setState(3);

            // both "pull up" and "click" will invoke load more.
            footerView.showFooterPullTip();
            footerView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    VdsAgent.onClick(this, view);
                    startLoadMore();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }
    }

    public <T extends XRefreshView> void setRefreshHeader(T headerView) {
        // A null header is ignored and the current one kept.
        if (headerView == null) {
            return;
        }
        // Pull-to-refresh is switched on whenever a header is installed.
        setPullRefreshEnable(true);
        if (wrapperAdapter != null) {
            // Position 0 is removed before the swap and reinserted after it, so the wrapper asks
            // again for the header view at that row.
            wrapperAdapter.notifyItemRemoved(0);
        }
        this.headerView = headerView;
        this.headerView.setLayoutParams(childLayoutParams);
        // Heights are measured again so thresholds follow the new view; this also adds new layout
        // listeners for the unchanged one.
        measureHeaderAndFooter();
        if (wrapperAdapter != null) {
            wrapperAdapter.notifyItemInserted(0);
        }
    }

    public <T extends XRefreshView> void setLoadMoreFooter(T footerView) {
        if (footerView == null) {
            return;
        }
        // The footer row is the wrapper's last position, removed before the swap and reinserted
        // after; installing a footer also enables load-more.
        setPullLoadMoreEnable(true);
        if (wrapperAdapter != null) {
            wrapperAdapter.notifyItemRemoved(wrapperAdapter.getItemCount() - 1);
        }
        this.footerView = footerView;
        this.footerView.setLayoutParams(childLayoutParams);
        measureHeaderAndFooter();
        if (wrapperAdapter != null) {
            wrapperAdapter.notifyItemInserted(wrapperAdapter.getItemCount() - 1);
        }
    }

    public void setRefreshTime(String lastRefreshTime) {
        // Null means "now": the current time formatted as hours, minutes and seconds in the
        // default locale.
        if (lastRefreshTime == null) {
            Date date = new Date();
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
            headerView.setRefreshTime(format.format(date));
        } else {
            headerView.setRefreshTime(lastRefreshTime);
        }
    }

    public void refreshComplete() {
        // The flag is cleared before smoothScrollHeader runs, so the header retracts to 0 instead
        // of resting at its content height; a call while not refreshing does nothing.
        if (refreshing) {
            refreshing = false;
        } else {
            return;
        }
        smoothScrollHeader();
        headerView.setState(0);
    }

    public void loadMoreComplete() {
        // Clears the flag first so the footer retracts fully, then restores the pull tip; a call
        // while not loading does nothing.
        if (loadingMore) {
            loadingMore = false;
        } else {
            return;
        }
        smoothScrollFooter();
        footerView.showFooterPullTip();
        footerView.setState(3);
    }


    /** Short name of {@link #loadMore()}. */
    public void b() {
        loadMore();
    }

    /** Short name of {@link #refreshComplete()}. */
    public void c() {
        refreshComplete();
    }

    /** Short name of {@link #loadMoreComplete()}. */
    public void d() {
        loadMoreComplete();
    }

    public void setSwipeEnable(boolean swipeEnable) {
        // Read on every down and move; with swiping off no horizontal gesture is recognised and
        // the list only scrolls or pulls.
        this.swipeEnabled = swipeEnable;
    }

    public void setOnSwipedMenuItemClickListener(OnSwipeMenuItemClickListener menuItemClickListener) {
        this.menuItemClickListener = menuItemClickListener;
    }

    public void setPullRefreshListener(OnPullRefreshListener pullRefreshListener) {
        this.pullRefreshListener = pullRefreshListener;
    }

    /**
     * Forwards changes from the caller's adapter to the wrapper, adding one to each position for
     * the header row: an insert at inner position 0 becomes wrapper position 1.
     */
    private class DataChangeObserver extends AdapterDataObserver {
        @Override
        public void onChanged() {
            // Guarded because setAdapter calls onChanged right after registering; the other
            // callbacks assume the wrapper exists.
            if (wrapperAdapter != null) {
                wrapperAdapter.notifyDataSetChanged();
            }
        }


        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            wrapperAdapter.notifyItemRangeInserted(positionStart + 1, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            wrapperAdapter.notifyItemRangeChanged(positionStart + 1, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            wrapperAdapter.notifyItemRangeChanged(positionStart + 1, itemCount, payload);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            wrapperAdapter.notifyItemRangeRemoved(positionStart + 1, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            // Both ends are shifted by one; notifyItemMoved moves a single item, so itemCount is
            // not forwarded.
            wrapperAdapter.notifyItemMoved(fromPosition + 1, toPosition + 1);
        }
    }
}
