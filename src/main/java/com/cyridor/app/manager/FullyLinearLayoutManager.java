/*
 * Sizes a RecyclerView to hold every item by measuring each adapter position itself. It adds item
 * sizes along the layout's orientation and takes the largest size across it, then adds padding.
 * Auto-measure is switched off so RecyclerView calls this onMeasure instead of its own measuring
 * pass. An exact spec from the parent still wins on its axis.
 */
package com.cyridor.app.manager;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * 能放在 ScrollView 里的 LinearLayoutManager：高度（或横向时的宽度）按全部子项量出，列表整个展开，由外层滚动。
 */
public class FullyLinearLayoutManager extends LinearLayoutManager {

    public FullyLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return false;
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width = 0;
        int height = 0;
        int[] measured = new int[2];
        // Every item is measured, not only the visible ones, so the cost grows with the item
        // count.
        for (int i = 0; i < state.getItemCount(); i++) {
            // Positions the recycler cannot supply are skipped and add nothing to the size.
            if (!measureItem(recycler, i, widthSpec, heightSpec, measured)) {
                continue;
            }
            // Vertical example: items 40, 60 and 50 px high, with widths of 300, 320 and 300, give
            // a height of 150 and a width of 320 before padding.
            if (getOrientation() == HORIZONTAL) {
                width += measured[0];
                height = Math.max(height, measured[1]);
            } else {
                height += measured[1];
                width = Math.max(width, measured[0]);
            }
        }
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        // Only EXACTLY replaces the computed size. AT_MOST and UNSPECIFIED keep the summed value.
        if (widthMode == View.MeasureSpec.EXACTLY) {
            width = widthSize;
        }
        if (heightMode == View.MeasureSpec.EXACTLY) {
            height = heightSize;
        }
        setMeasuredDimension(width, height);
    }

    // 量出第 position 个子项含外边距的宽高，放进 measured
    private static boolean measureItem(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] measured) {
        View view;
        try {
            view = recycler.getViewForPosition(position);
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
        RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
        // Child specs come from the parent's specs with no padding subtracted, resolved against
        // the child's own width and height params.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, 0, p.width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, 0, p.height);
        view.measure(childWidthSpec, childHeightSpec);
        // Margins are included, so the totals in onMeasure count the spacing around each item.
        measured[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
        measured[1] = view.getMeasuredHeight() + p.topMargin + p.bottomMargin;
        // The measured view goes back to the recycler so the following layout can reuse it.
        recycler.recycleView(view);
        return true;
    }
}
