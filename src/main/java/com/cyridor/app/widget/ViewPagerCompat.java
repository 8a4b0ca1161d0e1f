/*
 * A ViewPager that lets a nested view that can still scroll sideways take the drag before the
 * pager turns the page.
 */
package com.cyridor.app.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPager，子视图能横向滚动时先让子视图滚动。
 */
public class ViewPagerCompat extends ViewPager {

    public ViewPagerCompat(Context context) {
        super(context);
    }

    public ViewPagerCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // A drag with positive dx asks for content to move left, so the child is tested in
        // direction -dx; the pager itself is skipped, and its own call arrives with checkV false.
        if (checkV && v != this && v.canScrollHorizontally(-dx)) {
            return true;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
