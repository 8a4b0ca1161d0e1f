/*
 * Places every child that is not GONE centred inside one sub-rectangle, given in percent of the
 * layout's own size; measuring and layout use the same percentages. The layout takes the size its
 * parent's specs give and lets each child be at most the size of the sub-rectangle. setPosition
 * changes the rectangle and asks for a new layout.
 */
package com.zenmeza.android.sdk.rtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in a rectangle given in percent of its own size (setPosition), e.g. the
 * small local video in a corner over the full-size remote one.
 */
public class PercentFrameLayout extends ViewGroup {

    /**
     * The defaults 0, 0, 100, 100 make the sub-rectangle the whole layout until setPosition is
     * called.
     */
    private int xPercent = 0;
    private int yPercent = 0;
    private int widthPercent = 100;
    private int heightPercent = 100;

    public PercentFrameLayout(Context context) {
        super(context);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPosition(int xPercent, int yPercent, int widthPercent, int heightPercent) {
        this.xPercent = xPercent;
        this.yPercent = yPercent;
        this.widthPercent = widthPercent;
        this.heightPercent = heightPercent;
        requestLayout();
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the spec's size for AT_MOST and EXACTLY, so the layout fills what
        // its parent allows.
        int width = getDefaultSize(Integer.MAX_VALUE, widthMeasureSpec);
        int height = getDefaultSize(Integer.MAX_VALUE, heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // For example, a width of 1000 with widthPercent 25 lets each child be at most 250 wide.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width * widthPercent / 100, MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height * heightPercent / 100, MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        int subWidth = width * widthPercent / 100;
        int subHeight = height * heightPercent / 100;
        // For example, left 0, width 1000, xPercent 72 and widthPercent 25 give a sub-rectangle
        // from 720 to 970, and a child 200 wide starts at 720 + 25 = 745.
        int subLeft = left + width * xPercent / 100;
        int subTop = top + height * yPercent / 100;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // centred in the sub-rectangle
                int childLeft = subLeft + (subWidth - child.getMeasuredWidth()) / 2;
                int childTop = subTop + (subHeight - child.getMeasuredHeight()) / 2;
                // left and top are in the parent's coordinates while children are placed relative
                // to this view, so they are subtracted back out.
                child.layout(childLeft - left, childTop - top, childLeft - left + child.getMeasuredWidth(),
                        childTop - top + child.getMeasuredHeight());
            }
        }
    }
}
