/*
 * Lays children out in a grid of equal cells, filled row by row in child order. Each cell's width
 * comes from the available width split evenly by a column count read from XML. The height of every
 * row is the measured height of the first child. onMeasure sets cellWidth, cellHeight and
 * rowCount, and onLayout reads them, so layout relies on the most recent measure pass. Children
 * whose width or height is match_parent are measured again at the exact cell size when either
 * incoming spec is not EXACTLY.
 */
package com.lorrelix.homeinn.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lorrelix.homeinn.R;

import java.util.ArrayList;

public class GridLayout extends ViewGroup {


    /**
     * Layout params carried by every child. The casts in onMeasure and measureChild depend on
     * generateLayoutParams always producing this type.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public int column = -1;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        /**
         * Keeps the column value, which the margin-only constructors leave at -1.
         */
        public LayoutParams(LayoutParams source) {
            super(source);
            column = source.column;
        }
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return createLayoutParams(attrs);
    }

    /**
     * Set in onMeasure and read in onLayout to place each child.
     */
    private int cellHeight = 0;
    private int rowCount = 0;
    private int cellWidth = 0;
    private int columnCount;

    /**
     * Children queued for the second measure pass. The list is cleared at the start of each
     * onMeasure.
     */
    private final ArrayList<View> remeasureViews = new ArrayList<>(1);

    public GridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.gridlayout);
        // Index 0 of the gridlayout styleable is the column count, defaulting to 1. Zero or
        // negative values are raised to 1, so the division in onMeasure never divides by zero.
        columnCount = a.getInteger(0,1);
        columnCount = (columnCount <= 0) ? 1 : columnCount;
        a.recycle();
    }

    public GridLayout(Context context) {
        this(context, null);
    }

    public GridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        widthSize = Math.max(widthSize, getSuggestedMinimumWidth());
        // Example: width 1000 with 20 px padding on each side and 3 columns gives (1000-40)/3 =
        // 320 px per cell. Any remainder pixels stay unused on the right.
        cellWidth = (widthSize - getPaddingLeft() - getPaddingRight()) / columnCount;

        // If both specs are EXACTLY, match_parent children need no second measure.
        boolean performMeasure = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY &&
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ?  false : true;

        remeasureViews.clear();

        int childCount = getChildCount();
        if (childCount > 0) {

            int visibleChild = 0;
            for(int i = 0;i < childCount;i++) {
                // Each child is measured against the cell width in the parent's width mode, while
                // the height spec is the parent's own. The last argument of 0 means no height is
                // treated as used.
                measureChildWithMargins(getChildAt(i), MeasureSpec.makeMeasureSpec(cellWidth, widthMode), 0, heightMeasureSpec, 0);
                LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
                if (performMeasure) {
                    if (lp.width == LayoutParams.MATCH_PARENT || lp.height == LayoutParams.MATCH_PARENT) {
                        remeasureViews.add(getChildAt(i));
                    }
                }
                // GONE children are still measured and counted in rowCount, but only visible ones
                // decide the measured height.
                if(getChildAt(i).getVisibility() != GONE){
                    visibleChild++;
                }
            }

            // Ceiling division: 7 children in 3 columns gives 7/3 + 1 = 3 rows, and 6 children
            // gives exactly 2.
            rowCount = (childCount % columnCount == 0) ? childCount / columnCount : (childCount / columnCount + 1);
            int visibleRowCount = (visibleChild % columnCount == 0) ? visibleChild / columnCount : (visibleChild / columnCount + 1);
            // Every row is given the first child's height, even when the first child is GONE.
            cellHeight = getChildAt(0).getMeasuredHeight();
            // The height is resolved against an AT_MOST spec of its own value, so the result is
            // exactly that value and the parent's height spec does not limit it. Example:
            // cellHeight 100 and 5 visible children in 3 columns give 2 rows, so 200 plus vertical
            // padding.
            setMeasuredDimension(resolveSizeAndState(widthSize, widthMeasureSpec, 0),
                    resolveSizeAndState(cellHeight * visibleRowCount + getPaddingTop() + getPaddingBottom(),
                            MeasureSpec.makeMeasureSpec(cellHeight * visibleRowCount +
                                    getPaddingTop() + getPaddingBottom(), MeasureSpec.AT_MOST), 0));
        } else {
            // With no children, sizing falls back to the plain ViewGroup default.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }


        if (remeasureViews.size() > 0) {
            for (View child : remeasureViews) {
                MarginLayoutParams layoutParams = (MarginLayoutParams) child.getLayoutParams();
                int heightUsed = layoutParams.topMargin + layoutParams.bottomMargin;
                int widthUsed = layoutParams.leftMargin + layoutParams.rightMargin;
                // A match_parent dimension becomes exactly one cell. Any other dimension is capped
                // at the cell size, with the child's margins subtracted.
                int widthMeasSpec = layoutParams.width == LayoutParams.MATCH_PARENT ?
                        MeasureSpec.makeMeasureSpec(Math.max(0, cellWidth), MeasureSpec.EXACTLY) :
                        getChildMeasureSpec(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.AT_MOST), widthUsed, layoutParams.width);
                int heightMeasSpec = layoutParams.height == LayoutParams.MATCH_PARENT ?
                        MeasureSpec.makeMeasureSpec(Math.max(0, cellHeight), MeasureSpec.EXACTLY) :
                        getChildMeasureSpec(MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.AT_MOST), heightUsed, layoutParams.height);
                child.measure(widthMeasSpec, heightMeasSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // The child at index k is placed in row k / columnCount and column k % columnCount. GONE
        // children are skipped but keep their slot, which leaves that cell empty.
        for (int j = 0; j < rowCount; j++) {
            for (int i = 0; ((i < columnCount) && (j * columnCount + i < getChildCount())); i++) {
                View child = getChildAt(j * columnCount + i);
                if (child.getVisibility() != GONE) {
                    // A child larger than its cell is laid out at the cell size. A smaller child
                    // sits at the cell's top-left corner.
                    int width = Math.min(child.getMeasuredWidth(), cellWidth);
                    int height = Math.min(child.getMeasuredHeight(), cellHeight);
                    child.layout(getPaddingLeft() + cellWidth * i,
                                getPaddingTop() + cellHeight * j,
                                getPaddingLeft() + cellWidth * i + width,
                                getPaddingTop() + cellHeight * j + height
                    );
                }
            }
        }
    }

    public LayoutParams createLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Converts params from another parent type. Margins are kept when present, and column
        // starts at -1 unless the source is already this type.
        if ( p instanceof LayoutParams )
            return new LayoutParams((LayoutParams) p);
        if ( p instanceof ViewGroup.MarginLayoutParams )
            return new LayoutParams((MarginLayoutParams) p);
        return new LayoutParams(p);
    }

    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec,
                                int parentHeightMeasureSpec) {
        final LayoutParams lp = (LayoutParams) child.getLayoutParams();
        // Margins and padding are not subtracted here. onMeasure uses measureChildWithMargins for
        // its own first pass.
        final int childWidthMeasureSpec =  getChildMeasureSpec(parentWidthMeasureSpec, 0, lp.width);
        final int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec, 0, lp.height);
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }


}
