/*
 * Both touch hooks return false, so the pager never starts a drag and touches go on to its pages
 * or its parents; setCurrentItem still changes pages.
 */
package com.cyridor.app.widget.emotionkeyboardview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 不能用手横滑的 ViewPager，只由 setCurrentItem 切页（表情分类靠底部图标切换）。
 */
public class NoHorizontalScrollerViewPager extends ViewPager {

    public NoHorizontalScrollerViewPager(Context context) {
        super(context);
    }

    public NoHorizontalScrollerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepting leaves taps to the pages' children.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
