/*
 * Lets one subclass act as both a RecyclerView adapter and a ListView ListAdapter. The two sides
 * keep separate observers, so a subclass must call notifyListChanged as well as the RecyclerView
 * notify methods for both kinds of view to redraw. getCount, getItem and getView are left to
 * subclasses, while getItemId and getItemViewType from RecyclerView.Adapter answer both sides.
 */
package com.lorrelix.homeinn.adapter;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;

/**
 * An adapter that serves both the current RecyclerView screens and the older ListView ones, with BaseAdapter's
 * observer bookkeeping for the ListView side.
 */
public abstract class ListRowAdapter extends RecyclerView.Adapter<RowHolder> implements ListAdapter {
	private final DataSetObservable observable = new DataSetObservable();

	/** Tells the ListView side that the data changed. */
	protected void notifyListChanged() {
		observable.notifyChanged();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		// Uses the ListView count, getCount, not getItemCount.
		return getCount() == 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
}
