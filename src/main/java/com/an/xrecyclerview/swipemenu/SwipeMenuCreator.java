/*
 * Fills a new SwipeMenu with buttons; c implements it through a.
 */
package com.an.xrecyclerview.swipemenu;

/** Fills the swipe menu of each new row. */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
