/*
 * Named setters over d's fields. Background, width and icon go through d's short methods, and the
 * title fields are set directly. SwipeMenuView reads all of them once, when it builds the menu
 * view.
 */
package com.an.xrecyclerview.swipemenu;

import android.content.Context;

/** A swipe-menu button with a title. */
public class SwipeMenuItem extends d {
    public SwipeMenuItem(Context context) { super(context); }

    public void setBackground(int backgroundRes) { d(backgroundRes); }

    public void setWidth(int widthPx) { e(widthPx); }

    public void setIcon(int iconRes) { c(iconRes); }

    public void setTitle(String text) { title = text; }

    public void setTitleColor(int color) { titleColor = color; }

    public void setTitleSize(int sp) { titleSize = sp; }
}
