/*
 * Reports the grid's full content size so it can sit in a scrolling parent. With auto-measure off,
 * onMeasure takes a view for each adapter position from the recycler and measures it against one
 * column's share of the width. It sums the tallest child of each row and recycles each view again.
 */
package com.cyridor.app.utils;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * 能放在 ScrollView 里的 GridLayoutManager：高度按全部行量出（每行取最高的子项），网格整个展开。
 */
public class FullyGridLayoutManager extends GridLayoutManager {

    public FullyGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        // Returning false makes RecyclerView call this class's onMeasure instead of its own
        // automatic measuring.
        return false;
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);
        int span = getSpanCount();
        int count = state.getItemCount();
        int width = 0;
        int height = 0;
        // Rows step by the span count: 7 items in 3 columns give rows 0, 1 and 2, and the last row
        // holds only position 6.
        for (int row = 0; row * span < count; row++) {
            int rowWidth = 0;
            int rowHeight = 0;
            for (int col = 0; col < span && row * span + col < count; col++) {
                View view;
                try {
                    // A position the recycler cannot supply is skipped and adds nothing to its
                    // row.
                    view = recycler.getViewForPosition(row * span + col);
                } catch (IndexOutOfBoundsException e) {
                    continue;
                }
                RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
                // Each cell gets the width minus horizontal padding, divided by the span count.
                // For example, a width of 330 with 15 padding on each side and 3 columns gives 100
                // per cell.
                int cellWidthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, (widthSize - getPaddingLeft() - getPaddingRight()) / span), widthMode);
                int childWidthSpec = ViewGroup.getChildMeasureSpec(cellWidthSpec, p.leftMargin + p.rightMargin, p.width);
                int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, 0, p.height);
                view.measure(childWidthSpec, childHeightSpec);
                rowWidth += view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
                rowHeight = Math.max(rowHeight, view.getMeasuredHeight() + p.topMargin + p.bottomMargin);
                recycler.recycleView(view);
            }
            width = Math.max(width, rowWidth);
            height += rowHeight;
        }
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        // An exact spec from the parent overrides the summed size, so the content measure counts
        // only when the size is not exact.
        if (widthMode == View.MeasureSpec.EXACTLY) {
            width = widthSize;
        }
        if (heightMode == View.MeasureSpec.EXACTLY) {
            height = heightSize;
        }
        setMeasuredDimension(width, height);
    }
}
