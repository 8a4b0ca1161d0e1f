/*
 * A ScrollView that calls its listener when a downward scroll brings the bottom of its first child
 * into view.
 */
package com.cyridor.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * 滚到底部时通知 ScrollBottomListener 的 ScrollView。
 */
public class ScrollBottomScrollView extends ScrollView {

    private ScrollBottomListener scrollBottomListener;

    public ScrollBottomScrollView(Context context) {
        super(context);
    }

    public ScrollBottomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollBottomListener(ScrollBottomListener scrollBottomListener) {
        this.scrollBottomListener = scrollBottomListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // No listener or no content means there is nothing to check or report.
        if (scrollBottomListener == null || getChildCount() == 0) {
            return;
        }
        View child = getChildAt(0);
        // Only downward moves count. With a 2000 px child in an 800 px view, t = 1200 gives 1200 +
        // 800 >= 2000 and fires. Padding is not part of the sum.
        if (t > oldt && t + getHeight() >= child.getMeasuredHeight()) {
            scrollBottomListener.scrollBottom();
        }
    }

    public interface ScrollBottomListener {
        void scrollBottom();
    }
}
