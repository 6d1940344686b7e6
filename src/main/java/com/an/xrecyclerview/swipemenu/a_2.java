/*
 * Ordered list of d buttons. a appends, duplicates included, and SwipeMenuView reads items
 * directly.
 */
package com.an.xrecyclerview.swipemenu;

import java.util.ArrayList;
import java.util.List;

/** The buttons of one row's swipe menu; a(item) adds one. {@link SwipeMenu} adds the long name. */
public class a_2 {
    final List<d> items = new ArrayList<>();

    public void a(d item) { items.add(item); }
}
