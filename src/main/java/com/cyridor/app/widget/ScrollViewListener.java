/*
 * Callback type for ObservableScrollView, receiving the view and its new and old scroll offsets.
 */
package com.cyridor.app.widget;

/**
 * ObservableScrollView 的滚动回调。
 */
public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
