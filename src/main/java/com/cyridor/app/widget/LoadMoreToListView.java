/*
 * Registers itself as its own scroll listener. onScroll records how far the list is shown and the
 * total count, and onScrollStateChanged starts a load once scrolling stops at the end. startLoad
 * sets isLoading, so no further load starts until onLoadComplete.
 */
package com.cyridor.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 滑到最后一项时显示“加载中...”并调用 OnLoadMore.loadMore，加载完由调用方 onLoadComplete 收起。
 */
public class LoadMoreToListView extends ListView implements AbsListView.OnScrollListener {

    private OnLoadMore loadMoreListener;
    private TextView footer;
    private boolean isLoading;
    private int lastVisibleItem;
    private int totalItemCount;

    public LoadMoreToListView(Context context) {
        super(context);
        init(context);
    }

    public LoadMoreToListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        footer = new TextView(context);
        footer.setText("加载中...");
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, 20, 0, 20);
        footer.setVisibility(GONE);
        addFooterView(footer, null, false);
        // The view is its own scroll listener; a caller's setOnScrollListener would replace it and
        // stop automatic loading.
        setOnScrollListener(this);
    }

    public void setLoadMoreListen(OnLoadMore loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /** 加载结束，收起底部提示，允许下一次加载。 */
    public void onLoadComplete() {
        isLoading = false;
        footer.setVisibility(GONE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads only when scrolling comes to rest. For example, first 10, visible 5 and total 15
        // give 15 == 15. The count check stops an empty list from loading.
        if (scrollState == SCROLL_STATE_IDLE && lastVisibleItem == totalItemCount && totalItemCount > 0) {
            startLoad();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The value is one past the last visible position, so it equals the total exactly when the
        // final row is on screen.
        this.lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    void startLoad() {
        // isLoading is set before the callback, so a synchronous onLoadComplete inside loadMore
        // still resets it correctly.
        if (!isLoading && loadMoreListener != null) {
            isLoading = true;
            footer.setVisibility(VISIBLE);
            loadMoreListener.loadMore();
        }
    }

    public interface OnLoadMore {
        void loadMore();
    }
}
