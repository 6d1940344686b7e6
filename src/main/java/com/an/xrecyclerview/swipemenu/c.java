/*
 * Implementers write only a; the default create forwards its SwipeMenu, which is an a_2.
 */
package com.an.xrecyclerview.swipemenu;

/** {@link SwipeMenuCreator} under its short name: a(menu) fills the menu. */
public interface c extends SwipeMenuCreator {
    void a(a_2 menu);

    @Override
    default void create(SwipeMenu menu) { a(menu); }
}
