/*
 * The isLoading flag blocks repeat loads between setScrollBottom and onLoadComplete. The footer
 * added once in init is shown and hidden along with that flag.
 */
package com.cyridor.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 放在 ScrollView 里的列表：高度展开到放下全部行，外层滚到底时调用方 setScrollBottom，
 * 于是显示“加载中...”并调用 OnLoadMore.loadMore，加载完由 onLoadComplete 收起。
 */
public class LoadMoreListView extends ListView {

    private OnLoadMore loadMoreListener;
    private TextView footer;
    private boolean isLoading;

    public LoadMoreListView(Context context) {
        super(context);
        init(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        footer = new TextView(context);
        footer.setText("加载中...");
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, 20, 0, 20);
        footer.setVisibility(GONE);
        // The footer is added as a non-selectable row with no data, so clicks on it do not count
        // as item clicks.
        addFooterView(footer, null, false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST spec with a huge size makes ListView measure every row. Shifting by 2 gives
        // 536870911, which fits in the 30 size bits of a MeasureSpec.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    public void setLoadMoreListen(OnLoadMore loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /** 外层 ScrollView 滚到了底部：没有在加载时开始加载下一页。 */
    public void setScrollBottom() {
        // A call while loading, or with no listener, is ignored, so repeated scroll-bottom events
        // trigger only one load.
        if (!isLoading && loadMoreListener != null) {
            isLoading = true;
            footer.setVisibility(VISIBLE);
            loadMoreListener.loadMore();
        }
    }

    public void onLoadComplete() {
        isLoading = false;
        footer.setVisibility(GONE);
    }

    public interface OnLoadMore {
        void loadMore();
    }
}
