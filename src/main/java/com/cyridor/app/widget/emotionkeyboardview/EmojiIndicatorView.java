/*
 * Draws one round dot per emoji page in a centred horizontal row and recolours the dots as the
 * page changes. initIndicator rebuilds the row, and playByStartPointToNext then repaints only the
 * two dots involved.
 */
package com.cyridor.app.widget.emotionkeyboardview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 表情页下方的圆点指示：一页一个点，当前页的点为深色。
 */
public class EmojiIndicatorView extends LinearLayout {

    private static final int COLOR_SELECTED = Color.parseColor("#888888");
    private static final int COLOR_NORMAL = Color.parseColor("#DDDDDD");

    public EmojiIndicatorView(Context context) {
        this(context, null);
    }

    public EmojiIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /** 按页数放圆点，第一页选中。 */
    public void initIndicator(int count) {
        // Old dots are cleared first, so a new count replaces the row instead of adding to it; a
        // count of 0 leaves no dots.
        removeAllViews();
        // Dots are 6dp square with 6dp margins on each side, so their centres sit 18dp apart; at
        // density 2 that gives 12px dots 36px apart.
        int size = (int) (6 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            View point = new View(getContext());
            LayoutParams lp = new LayoutParams(size, size);
            lp.leftMargin = size;
            lp.rightMargin = size;
            addView(point, lp);
            paint(point, i == 0);
        }
    }

    /** 选中的点从 startPosition 移到 nextPosition。 */
    public void playByStartPointToNext(int startPosition, int nextPosition) {
        // A position outside the current dots is ignored, so only a valid index on either side is
        // repainted.
        if (startPosition >= 0 && startPosition < getChildCount()) {
            paint(getChildAt(startPosition), false);
        }
        if (nextPosition >= 0 && nextPosition < getChildCount()) {
            paint(getChildAt(nextPosition), true);
        }
    }

    /**
     * Builds a fresh oval drawable on each call and copies the state into setSelected.
     */
    private static void paint(View point, boolean selected) {
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
        point.setBackground(dot);
        point.setSelected(selected);
    }
}
