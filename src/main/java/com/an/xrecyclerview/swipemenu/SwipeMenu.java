/*
 * Public name for a_2's menu; addMenuItem appends through a, so buttons keep the order in which
 * they were added.
 */
package com.an.xrecyclerview.swipemenu;

/** The buttons of one row's swipe menu. */
public class SwipeMenu extends a_2 {
    public void addMenuItem(SwipeMenuItem item) { a(item); }
}
