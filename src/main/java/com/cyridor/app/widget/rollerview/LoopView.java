/*
 * Draws a vertical picker whose whole scroll state is one pixel offset. The selected index is that
 * offset divided by the row height, rounded, then wrapped in loop mode or clamped otherwise. Drags
 * change the offset, and a release snaps it to a whole row and reports the resulting index. Row
 * height is recomputed from the font metrics and row padding on every use, so the text size and
 * padding setters change both the measured size and how an offset maps to a row.
 */
package com.cyridor.app.widget.rollerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：上下拖动，松手停在最近的一项并通知 OnItemSelectedListener。中间一行为选中项，
 * 上下各露出两行。默认首尾相接循环，setNotLoop 后停在两端。
 */
public class LoopView extends View {

    private static final int VISIBLE_ROWS = 5;

    /**
     * setItems stores the given list itself, and a null list becomes an empty one.
     */
    private List<String> items = new ArrayList<String>();
    private boolean loop = true;
    private float textSizePx;
    private int padLeft = 10, padTop = 2, padRight = 10, padBottom = 2;
    /**
     * In loop mode this may go negative or past the last row; getSelectedItem wraps it on read.
     */
    private float offset; // 以像素计的滚动量，offset / itemHeight 为选中项
    private float lastY;
    private OnItemSelectedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Default of 16 sp, converted to pixels with the same scaled density that setTextSize
        // uses.
        textSizePx = 16 * getResources().getDisplayMetrics().scaledDensity;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setItems(List<String> items) {
        this.items = items != null ? items : new ArrayList<String>();
        // This is read against the new list already. In loop mode the old row wraps (row 7 over 5
        // items gives 2); otherwise it clamps to the last index. The offset is then reset to that
        // whole row.
        int selected = getSelectedItem();
        offset = Math.min(selected, Math.max(this.items.size() - 1, 0)) * itemHeight();
        // Layout is requested again because the measured width depends on the longest item.
        requestLayout();
        invalidate();
    }

    public void setNotLoop() {
        loop = false;
    }

    /** 字号，单位 sp。 */
    public void setTextSize(float size) {
        textSizePx = size * getResources().getDisplayMetrics().scaledDensity;
        requestLayout();
        invalidate();
    }

    /** 每一行文字四周的留白，单位 dp。 */
    public void setViewPadding(int left, int top, int right, int bottom) {
        float d = getResources().getDisplayMetrics().density;
        padLeft = (int) (left * d);
        padTop = (int) (top * d);
        padRight = (int) (right * d);
        padBottom = (int) (bottom * d);
        requestLayout();
        invalidate();
    }

    /**
     * There is no range check here. Reads wrap or clamp the index, and a later non-loop drag
     * clamps the offset itself.
     */
    public void setInitPosition(int position) {
        offset = position * itemHeight();
        invalidate();
    }

    /** 选中项的序号；没有项时为 0。 */
    public int getSelectedItem() {
        int n = items.size();
        if (n == 0) {
            return 0;
        }
        int index = Math.round(offset / itemHeight());
        if (loop) {
            // The double modulo keeps negative rows in 0..n-1. For example, row -1 with 5 items
            // gives ((-1 % 5) + 5) % 5 = 4.
            return ((index % n) + n) % n;
        }
        return Math.max(0, Math.min(n - 1, index));
    }

    /**
     * Text height from ascent to descent plus the top and bottom row padding, in pixels. It also
     * sets the text size on the shared paint.
     */
    private float itemHeight() {
        paint.setTextSize(textSizePx);
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent + padTop + padBottom;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        paint.setTextSize(textSizePx);
        float maxText = 0;
        for (String item : items) {
            maxText = Math.max(maxText, paint.measureText(item));
        }
        // Width fits the widest item plus row and view padding. resolveSize lets an exact or
        // at-most parent spec override it.
        int w = (int) (maxText + padLeft + padRight) + getPaddingLeft() + getPaddingRight();
        int h = (int) (itemHeight() * VISIBLE_ROWS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = items.size();
        if (n == 0) {
            return;
        }
        float itemHeight = itemHeight();
        paint.setTextSize(textSizePx);
        float centerY = getHeight() / 2f;
        // base is the scroll position in rows. Drawing runs from floor(base) minus three to
        // ceil(base) plus three, which covers rows partly visible mid-drag. For example, base 3.4
        // draws rows 0 through 7.
        float base = offset / itemHeight;
        int first = (int) Math.floor(base) - VISIBLE_ROWS / 2 - 1;
        int last = (int) Math.ceil(base) + VISIBLE_ROWS / 2 + 1;
        Paint.FontMetrics fm = paint.getFontMetrics();
        for (int i = first; i <= last; i++) {
            int index = i;
            if (loop) {
                index = ((i % n) + n) % n;
            } else if (i < 0 || i >= n) {
                continue;
            }
            // Row i sits (i - base) rows from the center, so after a snap the selected row is
            // exactly centered.
            float y = centerY + (i - base) * itemHeight;
            // Only the row within half a row of center is drawn dark, matching the rounding in
            // getSelectedItem.
            boolean selected = Math.abs(i - base) < 0.5f;
            paint.setColor(selected ? Color.parseColor("#333333") : Color.parseColor("#AAAAAA"));
            // Subtracting half of ascent plus descent centers the glyphs vertically on y.
            canvas.drawText(items.get(index), getWidth() / 2f, y - (fm.ascent + fm.descent) / 2, paint);
        }
        paint.setColor(Color.parseColor("#DDDDDD"));
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, paint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Keeps a scrolling parent from taking the gesture away mid-drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger up lowers y, which raises the offset toward later items.
                offset += lastY - event.getY();
                lastY = event.getY();
                if (!loop) {
                    // Without loop, the offset is kept between the first and the last row.
                    offset = Math.max(0, Math.min((items.size() - 1) * itemHeight(), offset));
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float itemHeight = itemHeight();
                // The offset rounds to the nearest row, so 2.6 rows snaps to 3, the row the
                // listener then receives.
                offset = Math.round(offset / itemHeight) * itemHeight;
                invalidate();
                // The listener is called on every release, even when the selection did not change.
                if (listener != null && !items.isEmpty()) {
                    listener.onItemSelected(getSelectedItem());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
