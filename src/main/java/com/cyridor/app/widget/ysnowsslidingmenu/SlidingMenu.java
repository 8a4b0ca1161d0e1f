/*
 * Tracks which of two stacked pages is showing by comparing the viewport's vertical midpoint with
 * the first page's bottom on each scroll change. The listener is called only when that state
 * flips. The first page is the content layout's first child when the layout has more than one
 * child, and otherwise the whole content.
 */
package com.cyridor.app.widget.ysnowsslidingmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * 上下两页的详情：里面的布局的第一个子视图是第一页，其余是第二页。滚动跨过第一页的一半时在两页间切换，
 * 并通过 OnPageChangeListener 报告当前是否在第一页。
 */
public class SlidingMenu extends ScrollView {

    private OnPageChangeListener listener;
    /**
     * Starts true, so no callback fires until a scroll first carries the midpoint past the first
     * page.
     */
    private boolean isPageOne = true;

    public SlidingMenu(Context context) {
        super(context);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        View pageOne = pageOne();
        if (pageOne == null) {
            return;
        }
        // For example, with a height of 800 and a first-page bottom of 1200, page one stays
        // current while the scroll position is below 800.
        boolean nowPageOne = t + getHeight() / 2 < pageOne.getBottom();
        if (nowPageOne != isPageOne) {
            isPageOne = nowPageOne;
            if (listener != null) {
                listener.onPageChanged(isPageOne);
            }
        }
    }

    /**
     * Returns null only when the scroll view has no content child yet, which makes scroll changes
     * do nothing.
     */
    private View pageOne() {
        if (getChildCount() == 0) {
            return null;
        }
        View content = getChildAt(0);
        if (content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 1) {
            return ((ViewGroup) content).getChildAt(0);
        }
        return content;
    }

    public interface OnPageChangeListener {
        void onPageChanged(boolean isPageOne);
    }
}
