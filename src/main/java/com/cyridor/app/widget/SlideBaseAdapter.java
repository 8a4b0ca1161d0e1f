/*
 * Builds rows for SlideListView as FrameLayouts that stack optional left and right background
 * layouts under a front layout. SlideListView moves the front with slideTo and ends drags with
 * settle. The row's mode and the laid-out widths of its backgrounds bound how far the front may
 * move. Subclasses supply a mode and layout ids for each position.
 */
package com.cyridor.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

/**
 * SlideListView 的适配器。每行由前景布局和左、右两个背景布局组成（布局 id 为 0 表示没有），
 * 滑开前景后露出背景里的按钮。子类在 getView 里用 createConvertView 造出新行。
 */
public abstract class SlideBaseAdapter extends BaseAdapter {

    protected final Context mContext;
    private final LayoutInflater inflater;

    public SlideBaseAdapter(Context context) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
    }

    public abstract SlideListView.SlideMode getSlideModeInPosition(int position);

    public abstract int getFrontViewId(int position);

    public abstract int getLeftBackViewId(int position);

    public abstract int getRightBackViewId(int position);

    /** 造出一行：背景在下，前景在上。 */
    protected View createConvertView(int position) {
        SlideItemView item = new SlideItemView(mContext);
        item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The mode is fixed here, when the row is created.
        item.mode = getSlideModeInPosition(position);
        // Backgrounds are added before the front. FrameLayout draws children in order, so the
        // front covers them.
        if (getLeftBackViewId(position) != 0) {
            item.leftView = inflater.inflate(getLeftBackViewId(position), item, false);
            item.addView(item.leftView, backParams(item.leftView, Gravity.START));
        }
        if (getRightBackViewId(position) != 0) {
            item.rightView = inflater.inflate(getRightBackViewId(position), item, false);
            item.addView(item.rightView, backParams(item.rightView, Gravity.END));
        }
        item.frontView = inflater.inflate(getFrontViewId(position), item, false);
        // Without a background of its own, the front would be transparent and the backgrounds
        // would show through it.
        if (item.frontView.getBackground() == null) {
            item.frontView.setBackgroundColor(Color.WHITE);
        }
        item.addView(item.frontView);
        // Offset 0 also hides both backgrounds until a drag reveals one.
        item.slideTo(0);
        return item;
    }

    private static FrameLayout.LayoutParams backParams(View back, int gravity) {
        // 背景只占它自己的宽度（按钮的宽度），铺满时前景会整行滑走
        ViewGroup.LayoutParams lp = back.getLayoutParams();
        // Example: a back layout declared 80dp wide keeps that width, while one declared
        // match_parent becomes wrap_content. Height always fills the row, and gravity pins it to
        // its side.
        int width = lp != null && lp.width != ViewGroup.LayoutParams.MATCH_PARENT
                ? lp.width : ViewGroup.LayoutParams.WRAP_CONTENT;
        return new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, gravity);
    }

    /** 一行：前景、背景和可滑方向。 */
    static class SlideItemView extends FrameLayout {
        /**
         * Set by createConvertView. leftView and rightView stay null when the adapter returns id
         * 0.
         */
        View frontView;
        View leftView;
        View rightView;
        SlideListView.SlideMode mode = SlideListView.SlideMode.NONE;

        SlideItemView(Context context) {
            super(context);
            // 行里的按钮不抢焦点，列表的行点击照常
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        }

        /** 前景可左移（露出右背景）的最大距离。 */
        int maxLeft() {
            // RIGHT or BOTH allows revealing the right background. The limit is its laid-out
            // width, so it is 0 before layout.
            boolean right = mode == SlideListView.SlideMode.RIGHT || mode == SlideListView.SlideMode.BOTH;
            return right && rightView != null ? rightView.getWidth() : 0;
        }

        /** 前景可右移（露出左背景）的最大距离。 */
        int maxRight() {
            boolean left = mode == SlideListView.SlideMode.LEFT || mode == SlideListView.SlideMode.BOTH;
            return left && leftView != null ? leftView.getWidth() : 0;
        }

        /** 移动前景；背景只在露出时可见，合上时点不到背景里的按钮。 */
        void slideTo(float x) {
            // Clamps to the range -maxLeft to maxRight. With a 200 px right background and no left
            // one, -350 becomes -200 and 50 becomes 0.
            float t = Math.max(-maxLeft(), Math.min(maxRight(), x));
            frontView.setTranslationX(t);
            if (leftView != null) {
                leftView.setVisibility(t > 0 ? VISIBLE : INVISIBLE);
            }
            if (rightView != null) {
                rightView.setVisibility(t < 0 ? VISIBLE : INVISIBLE);
            }
        }

        boolean isOpen() {
            return frontView.getTranslationX() != 0;
        }

        /**
         * Snaps to fully open or fully closed from the current offset. With maxLeft 200, -120
         * passes the halfway point of -100 and opens to -200, while -80 closes to 0.
         */
        void settle() {
            float x = frontView.getTranslationX();
            if (x < 0) {
                slideTo(-x > maxLeft() / 2f ? -maxLeft() : 0);
            } else if (x > 0) {
                slideTo(x > maxRight() / 2f ? maxRight() : 0);
            }
        }
    }
}
