/*
 * An ExpandableListView that draws an extra header view over its top edge while the top row
 * belongs to an expanded group. The list listens to its own scrolling. Each scroll and each layout
 * calls configureHeaderView, which decides visibility, asks the HeaderAdapter to fill the header
 * for that group and lays it out at full width. dispatchDraw then paints it after the rows, so it
 * sits on top. Both setHeaderView and an adapter implementing HeaderAdapter are needed; otherwise
 * the header stays hidden.
 */
package com.cyridor.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * 分组列表，展开的组滚出顶部时它的组头钉在顶部（setHeaderView 给出组头视图，适配器实现
 * HeaderAdapter 填写它）。
 */
public class PinnedHeaderExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {

    private View headerView;
    private HeaderAdapter headerAdapter;
    private boolean headerVisible;

    public PinnedHeaderExpandableListView(Context context) {
        super(context);
        // The list is its own scroll listener. A later setOnScrollListener call replaces it, and
        // the header then updates only on layout.
        setOnScrollListener(this);
    }

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setHeaderView(View view) {
        headerView = view;
        if (headerView != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter type leaves headerAdapter null, which keeps the header hidden.
        headerAdapter = adapter instanceof HeaderAdapter ? (HeaderAdapter) adapter : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (headerView != null) {
            headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
            // Layout can change which row is first, so visibility and header content are rechecked
            // here.
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible && headerView != null) {
            // Drawn after super, so the header paints over the top rows.
            drawChild(canvas, headerView, getDrawingTime());
        }
    }

    /** 第一个可见项属于某个展开的组时，钉住该组的组头。 */
    void configureHeaderView(int firstVisiblePosition) {
        if (headerView == null || headerAdapter == null || getExpandableListAdapter() == null) {
            headerVisible = false;
            return;
        }
        long packed = getExpandableListPosition(firstVisiblePosition);
        int group = getPackedPositionGroup(packed);
        int type = getPackedPositionType(packed);
        // A child row on top means its group's own row has scrolled past. A group row on top
        // counts only once its top edge is above 0, that is, partly hidden. Example: with group 2
        // expanded and one of its children first visible, the type is CHILD and the group is 2, so
        // the header shows group 2. A collapsed group, or a position that is neither group nor
        // child (group -1), hides it.
        headerVisible = group >= 0 && isGroupExpanded(group)
                && (type == PACKED_POSITION_TYPE_CHILD
                || (type == PACKED_POSITION_TYPE_GROUP && getChildCount() > 0 && getChildAt(0).getTop() < 0));
        if (headerVisible) {
            headerAdapter.configureHeader(headerView, group);
            // Width is forced to the list's width and height is left unspecified, so the header
            // takes its natural height for the filled content.
            headerView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            headerView.layout(0, 0, getWidth(), headerView.getMeasuredHeight());
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Recompute on every scroll and redraw, since the header is painted in dispatchDraw rather
        // than scrolled with the rows.
        configureHeaderView(firstVisibleItem);
        invalidate();
    }

    /** 适配器据组号填写钉在顶部的组头。 */
    public interface HeaderAdapter {
        void configureHeader(View header, int groupPosition);
    }
}
