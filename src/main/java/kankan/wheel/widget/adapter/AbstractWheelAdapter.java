/*
 * Subclasses supply the item count and one view per index. Observers registered here, as WheelView
 * does in setViewAdapter, are told through a DataSetObservable whenever a subclass calls
 * notifyDataChangedEvent.
 */
package kankan.wheel.widget.adapter;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Items of a {@link kankan.wheel.widget.WheelView}: a count and one view per index. A wheel watching it redraws on
 * {@link #notifyDataChangedEvent()}.
 */
public abstract class AbstractWheelAdapter {
    private final DataSetObservable observers = new DataSetObservable();

    public abstract int getItemsCount();

    /**
     * WheelView always passes null for cachedView, so implementations have to build a view on
     * every call.
     */
    public abstract View getItem(int index, View cachedView, ViewGroup parent);

    public void registerDataSetObserver(DataSetObserver observer) { observers.registerObserver(observer); }

    public void unregisterDataSetObserver(DataSetObserver observer) { observers.unregisterObserver(observer); }

    protected void notifyDataChangedEvent() { observers.notifyChanged(); }
}
