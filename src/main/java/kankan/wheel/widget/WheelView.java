/*
 * Shows a vertical column of rows taken from an AbstractWheelAdapter, with the current item in the
 * centre row and neighbouring indices above and below it. Every change throws the child views away
 * and rebuilds them in redraw: setting the adapter, moving the current item, or a data change
 * reported through the registered observer. Touch handling has two stages. onInterceptTouchEvent
 * takes the gesture away from the rows' click listeners once the finger has moved past the touch
 * slop. onTouchEvent then turns the vertical distance into whole-row steps that go through
 * setCurrentItem.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import kankan.wheel.widget.adapter.AbstractWheelAdapter;

/**
 * A vertical wheel: shows the current item in the middle with its neighbours above and below. Dragging moves the
 * current item one row per row height; tapping a row reports it to {@link #onItemTapped(int)}.
 */
public class WheelView extends LinearLayout {
    /**
     * Null until setViewAdapter is called. Every read checks for null and then treats the wheel as
     * having zero items.
     */
    protected AbstractWheelAdapter adapter;
    /**
     * Index into the adapter, kept inside [0, count) by setCurrentItem. While no items are present
     * it stays unchanged, even at values that are no longer valid.
     */
    protected int currentItem;
    /**
     * Rows shown at once. Only half of it, rounded down, is used on each side of the centre, so 4
     * builds the same five rows as 5.
     */
    protected int visibleItems = 5;
    /**
     * When true, indices wrap around the ends instead of stopping at them.
     */
    protected boolean cyclic;
    private final int touchSlop;
    /**
     * Y of the last touch-down or of the last whole step taken. Any distance smaller than one row
     * is carried over to the next move event.
     */
    private float lastY;
    private boolean dragging;

    /**
     * Registered with only one adapter at a time, so a change in that adapter's data rebuilds this
     * view.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() { redraw(); }
    };

    public WheelView(Context context) { this(context, null); }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setViewAdapter(AbstractWheelAdapter viewAdapter) {
        // Unregistering first stops the previous adapter's notifications from redrawing this wheel
        // after it has been replaced.
        if (adapter != null) adapter.unregisterDataSetObserver(observer);
        adapter = viewAdapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        redraw();
    }

    public int getCurrentItem() { return currentItem; }

    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        // With no items, nothing changes: no index update, no redraw and no callback.
        if (count == 0) return;
        if (cyclic) {
            // The double modulo maps negative values into range too. For example, with count 5,
            // index -1 gives -1 % 5 = -1, then (-1 + 5) % 5 = 4, which is the last item.
            index = ((index % count) + count) % count;
        } else {
            // Clamps to the ends. With count 5, index 7 becomes 4 and -2 becomes 0.
            index = Math.max(0, Math.min(count - 1, index));
        }
        // The callback fires only on a real change, after the redraw, so currentItem already holds
        // the new value. The same index still redraws.
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            redraw();
            onCurrentChanged(old, index);
        } else {
            redraw();
        }
    }

    /** Called after the current item changed. */
    protected void onCurrentChanged(int oldValue, int newValue) {}

    /** Called when a row is tapped. */
    protected void onItemTapped(int index) {}

    /**
     * Builds 2 * (visibleItems / 2) + 1 rows. With visibleItems 5 and currentItem 0 on a
     * non-cyclic wheel, offsets -2..2 give indices -2, -1, 0, 1, 2. The first two become blank
     * placeholders, so item 0 stays in the middle row.
     */
    protected void redraw() {
        removeAllViews();
        int count = adapter == null ? 0 : adapter.getItemsCount();
        int half = visibleItems / 2;
        for (int offset = -half; offset <= half; offset++) {
            int index = currentItem + offset;
            if (cyclic && count > 0) index = ((index % count) + count) % count;
            View row;
            if (index >= 0 && index < count) {
                // The cached view is always null, so the adapter is asked for a fresh view on
                // every redraw. Rows other than the centre are dimmed to half alpha.
                row = adapter.getItem(index, null, this);
                row.setAlpha(offset == 0 ? 1f : 0.5f);
                // Captures the wrapped index so that a tap reports the adapter position, not the
                // raw offset.
                final int tapped = index;
                row.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) { onItemTapped(tapped); }
                });
            } else {
                row = new View(getContext());
            }
            // Zero height with weight 1 makes all rows share the wheel's height equally,
            // placeholders included.
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Resets on each new gesture. Because lastY is set here, once the gesture is intercepted
        // the first steps are counted from the touch-down point.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastY = event.getY();
            dragging = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(event.getY() - lastY) > touchSlop) {
            dragging = true;
        }
        // Returns true only once a move has gone past the slop. From then on, events reach
        // onTouchEvent and a tap on a row no longer counts as a click.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Both maxima avoid division by zero before layout or when visibleItems is 0. For
                // example, a height of 500 with 5 visible rows gives rowHeight 100.
                int rowHeight = Math.max(1, getHeight() / Math.max(1, visibleItems));
                // Positive when the finger moves up. For example, lastY 300 and y 130 give (300 -
                // 130) / 100, truncated to 1 step forward.
                int steps = (int) ((lastY - event.getY()) / rowHeight);
                if (steps != 0) {
                    // Moves the anchor by whole rows only. In the example above lastY becomes 200,
                    // and the remaining 70 pixels count toward the next step.
                    lastY -= steps * rowHeight;
                    setCurrentItem(currentItem + steps);
                }
                return true;
            default:
                // Up, cancel and any other action end the drag state.
                dragging = false;
                return true;
        }
    }
}
