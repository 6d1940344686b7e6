/*
 * Builds one vertical button per menu item at construction and adds their widths into menuWidth.
 * SwipeMenuLayout uses that width to measure, place and clamp the menu. Items are read only once,
 * so items added to the menu later never appear.
 */
package com.an.xrecyclerview.swipemenu;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The row of buttons behind a swiped row; a click on a button reports the menu and the button's index. */
public class SwipeMenuView extends LinearLayout {
    public interface OnItemClick {
        void onItemClick(SwipeMenuView view, SwipeMenu menu, int index);
    }

    private int menuWidth;

    public SwipeMenuView(Context context, final SwipeMenu menu, final OnItemClick listener) {
        super(context);
        setOrientation(HORIZONTAL);
        // Buttons keep the order of menu.items, and the index passed to the listener is this
        // position.
        for (int i = 0; i < menu.items.size(); i++) {
            d item = menu.items.get(i);
            LinearLayout button = new LinearLayout(context);
            button.setOrientation(VERTICAL);
            button.setGravity(Gravity.CENTER);
            // 0 means unset for background and icon, so such a button gets no background or no
            // image.
            if (item.background != 0) button.setBackgroundResource(item.background);
            if (item.icon != 0) {
                ImageView icon = new ImageView(context);
                icon.setImageResource(item.icon);
                button.addView(icon);
            }
            if (item.title != null && !item.title.isEmpty()) {
                TextView title = new TextView(context);
                title.setText(item.title);
                title.setGravity(Gravity.CENTER);
                // A title colour of 0 leaves the TextView's default colour, and a size of 0 or
                // less leaves its default size.
                if (item.titleColor != 0) title.setTextColor(item.titleColor);
                if (item.titleSize > 0) title.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
                button.addView(title);
            }
            // Copied into a final local so that each click listener captures its own index.
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) { listener.onItemClick(SwipeMenuView.this, menu, index); }
            });
            // Fixed width from the item and the row's full height; an item width of 0 makes an
            // invisible button.
            addView(button, new LayoutParams(item.width, LayoutParams.MATCH_PARENT));
            menuWidth += item.width;
        }
    }

    public int getMenuWidth() { return menuWidth; }
}
