/*
 * A FrameLayout that gives every child the window insets it received, instead of letting one
 * child's handling limit the others. After normal dispatch, if the incoming insets are not
 * consumed, the code dispatches the same incoming insets to each child in turn. Each added child
 * also requests an insets pass.
 */
package com.lorrelix.homeinn.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public class FitSystemWindowFrameLayout extends FrameLayout {

    public FitSystemWindowFrameLayout(Context context) {
        super(context);
    }

    public FitSystemWindowFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitSystemWindowFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public WindowInsets dispatchApplyWindowInsets(WindowInsets insets) {
        WindowInsets windowInsets = super.dispatchApplyWindowInsets(insets);
        // The check is on the incoming insets, not on the result of super. Each child gets the
        // same original object, not what an earlier sibling returned.
        if (!insets.isConsumed()) {
            for(int i=0;i<getChildCount();i++) {
                windowInsets = getChildAt(i).dispatchApplyWindowInsets(insets);
            }
        }
        // When the loop runs, the value returned is the result from the last child.
        return windowInsets;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Requesting insets for the new child makes it receive insets now, without waiting for the
        // next window-level insets change.
        ViewCompat.requestApplyInsets(child);
    }
}
