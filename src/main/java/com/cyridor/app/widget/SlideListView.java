/*
 * Intercepts horizontal drags on rows built by SlideBaseAdapter and moves their front views.
 * ACTION_DOWN picks the touched row and closes any other open row. Once a move passes the slop and
 * is more horizontal than vertical, the list takes over the gesture, slides the row by the
 * finger's offset and settles it on release. At most one row is tracked as open, in openItem. It
 * is closed on data changes, on a touch elsewhere and on an item click.
 */
package com.cyridor.app.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 可横滑的列表：用 SlideBaseAdapter 的行，横向拖动前景露出背景里的按钮（如置顶、删除）。
 * 松手时滑过一半就停在打开处，否则合上；点击或拖动别的行时先合上已打开的行。
 */
public class SlideListView extends ListView {

    public enum SlideMode {
        NONE, LEFT, RIGHT, BOTH
    }

    private final int touchSlop;
    private float downX;
    private float downY;
    /**
     * Front offset at ACTION_DOWN, so dragging an open row continues from where it rests.
     */
    private float startTranslation;
    private boolean sliding;
    private SlideBaseAdapter.SlideItemView touchItem;
    /**
     * The row left open by the last drag, or null.
     */
    private SlideBaseAdapter.SlideItemView openItem;

    public SlideListView(Context context) {
        this(context, null);
    }

    public SlideListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter != null) {
            // 数据一变就合上打开着的行，免得复用的行停在打开处
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    closeOpenItem();
                }
            });
        }
    }

    private void closeOpenItem() {
        if (openItem != null) {
            openItem.slideTo(0);
            openItem = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                sliding = false;
                touchItem = itemAt((int) ev.getX(), (int) ev.getY());
                // A touch on the open row keeps it open, so it can be dragged shut or clicked.
                if (openItem != touchItem) {
                    closeOpenItem();
                }
                startTranslation = touchItem != null ? touchItem.frontView.getTranslationX() : 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // Returning true takes the gesture from the children: the touched child gets
                // ACTION_CANCEL and later events go to onTouchEvent.
                if (checkStartSlide(ev)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /** 横向拖动超过阈值且这一行能滑时，开始滑动。 */
    private boolean checkStartSlide(MotionEvent ev) {
        float dx = ev.getX() - downX;
        // Example with slop 24: dx = 30, dy = 10 starts a slide, while dx = 30, dy = 40 is left to
        // vertical scrolling. A row whose usable backgrounds have zero width cannot slide. Once
        // set, sliding stays true until release.
        if (!sliding && touchItem != null && Math.abs(dx) > touchSlop
                && Math.abs(dx) > Math.abs(ev.getY() - downY)
                && (touchItem.maxLeft() > 0 || touchItem.maxRight() > 0)) {
            sliding = true;
        }
        return sliding;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // 没有子视图接住按下时，后续事件不经过 onInterceptTouchEvent，在这里判断是否开始滑动
        if (!sliding && ev.getAction() == MotionEvent.ACTION_MOVE && checkStartSlide(ev)) {
            // A copy set to ACTION_CANCEL ends the list's own press and scroll tracking before
            // this gesture becomes a slide. The copy is recycled after use.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (sliding && touchItem != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // An open row at -200 dragged 80 px to the right moves to -120.
                    touchItem.slideTo(startTranslation + ev.getX() - downX);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchItem.settle();
                    // Only a row that settled open is remembered.
                    openItem = touchItem.isOpen() ? touchItem : null;
                    sliding = false;
                    return true;
                default:
                    return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        // 点在已打开的行上只是把它合上
        if (openItem != null) {
            // Pressing a different row already closed the open one on ACTION_DOWN, so openItem is
            // still set only when the click lands on the open row.
            closeOpenItem();
            return true;
        }
        return super.performItemClick(view, position, id);
    }

    private SlideBaseAdapter.SlideItemView itemAt(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return null;
        }
        // pointToPosition gives an adapter position, and subtracting the first visible position
        // gives the child index. Any child that is not a SlideItemView returns null.
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof SlideBaseAdapter.SlideItemView ? (SlideBaseAdapter.SlideItemView) child : null;
    }
}
