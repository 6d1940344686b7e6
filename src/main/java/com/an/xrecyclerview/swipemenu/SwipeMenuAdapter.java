/*
 * Adapter decorator that puts a header and a footer around another RecyclerView adapter and gives
 * each inner row a swipe menu, shifting positions by one when forwarding them. For a normal row,
 * onCreateViewHolder asks the inner adapter for its holder and builds a new SwipeMenu through
 * createMenu. It then wraps both views in a SwipeMenuLayout held by a Row, which keeps the inner
 * holder for binding. Menu button clicks are routed back to onMenuItemClick.
 */
package com.an.xrecyclerview.swipemenu;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps an adapter: position 0 is the header view, the last position the footer view, and every item in between is
 * the inner adapter's row placed in a {@link SwipeMenuLayout} with a menu that {@link #createMenu} fills.
 */
public abstract class SwipeMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Sentinel view types for the header and footer; the inner adapter must not use these two
     * values.
     */
    private static final int TYPE_HEADER = Integer.MIN_VALUE;
    private static final int TYPE_FOOTER = Integer.MIN_VALUE + 1;

    private final Context context;
    private final RecyclerView.Adapter inner;

    public SwipeMenuAdapter(Context context, RecyclerView.Adapter adapter) {
        this.context = context;
        this.inner = adapter;
    }

    protected abstract void createMenu(SwipeMenu menu);

    protected abstract View createHeaderView();

    protected abstract View createFooterView();

    public abstract void onMenuItemClick(SwipeMenuView view, SwipeMenu menu, int index);

    public RecyclerView.Adapter getAdapter() { return inner; }

    @Override
    public int getItemCount() { return inner.getItemCount() + 2; }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return TYPE_HEADER;
        if (position == getItemCount() - 1) return TYPE_FOOTER;
        // E.g. with 3 inner items, positions 0 and 4 are the header and footer, and 1 to 3 map to
        // inner positions 0 to 2.
        return inner.getItemViewType(position - 1);
    }

    @Override
    @SuppressWarnings("unchecked")
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER || viewType == TYPE_FOOTER) {
            View view = viewType == TYPE_HEADER ? createHeaderView() : createFooterView();
            // Detaches a view that already has a parent, so the same header or footer instance can
            // be returned again; RecyclerView rejects an item view still attached elsewhere.
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
            return new RecyclerView.ViewHolder(view) {};
        }
        RecyclerView.ViewHolder holder = inner.onCreateViewHolder(parent, viewType);
        SwipeMenu menu = new SwipeMenu();
        // Every new row gets its own freshly filled menu, so rows never share a menu.
        createMenu(menu);
        SwipeMenuView menuView = new SwipeMenuView(context, menu, new SwipeMenuView.OnItemClick() {
            @Override
            public void onItemClick(SwipeMenuView view, SwipeMenu menu, int index) { onMenuItemClick(view, menu, index); }
        });
        SwipeMenuLayout row = new SwipeMenuLayout(context, holder.itemView, menuView);
        // Full width, so the row's content fills the list and the menu starts beyond the right
        // edge.
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Row(row, holder);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only wrapped rows are bound, and header and footer views stay as created. A recycled row
        // is closed first, since it may have been left swiped open, and is then bound at its
        // position minus one.
        if (holder instanceof Row) {
            ((SwipeMenuLayout) holder.itemView).closeMenu();
            inner.onBindViewHolder(((Row) holder).inner, position - 1);
        }
    }

    /**
     * Holder of a wrapped row: itemView is the SwipeMenuLayout, and inner is the inner adapter's
     * own holder, which is bound directly.
     */
    private static class Row extends RecyclerView.ViewHolder {
        final RecyclerView.ViewHolder inner;

        Row(View itemView, RecyclerView.ViewHolder inner) {
            super(itemView);
            this.inner = inner;
        }
    }
}
