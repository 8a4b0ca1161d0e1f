/*
 * A ScrollView that reports each scroll-position change to one optional OverScrollViewListener.
 */
package com.cyridor.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 把滚动位置的变化报给 OverScrollViewListener 的 ScrollView。
 */
public class OverScrollView extends ScrollView {

    /**
     * Typed with the nested OverScrollViewListener, which receives only the new and old offsets
     * and not the view itself.
     */
    private OverScrollViewListener scrollViewListener;

    public OverScrollView(Context context) {
        super(context);
    }

    public OverScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(OverScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The listener is called after super, so it sees the scroll already applied; with no
        // listener set, nothing is reported.
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    public interface OverScrollViewListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }
}
