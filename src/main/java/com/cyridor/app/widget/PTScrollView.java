/*
 * A ScrollView that passes each scroll-position change, with itself as the source, to one optional
 * listener.
 */
package com.cyridor.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 把滚动位置的变化报给 ScrollViewListener 的 ScrollView。
 */
public class PTScrollView extends ScrollView {

    /**
     * Inside this class the name ScrollViewListener means the nested interface below, not the
     * package-level one used by ObservableScrollView, so its callback receives a PTScrollView.
     */
    private ScrollViewListener scrollViewListener;

    public PTScrollView(Context context) {
        super(context);
    }

    public PTScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }

    public interface ScrollViewListener {
        void onScrollChanged(PTScrollView scrollView, int x, int y, int oldx, int oldy);
    }
}
