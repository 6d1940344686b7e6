/*
 * Settings holder for one menu button, with package-private fields so that SwipeMenuView reads
 * them directly. All ints start at 0, which SwipeMenuView treats as unset; for width, 0 gives a
 * zero-width button.
 */
package com.an.xrecyclerview.swipemenu;

import android.content.Context;

/**
 * One button of a swipe menu: d(res) sets its background (a colour or drawable resource), e(px) its width,
 * c(res) its icon. {@link SwipeMenuItem} adds the long names and a title.
 */
public class d {
    final Context context;
    int background;
    int width;
    int icon;
    String title;
    int titleColor;
    int titleSize;

    public d(Context context) { this.context = context; }

    public void d(int backgroundRes) { background = backgroundRes; }

    public void e(int widthPx) { width = widthPx; }

    public void c(int iconRes) { icon = iconRes; }
}
