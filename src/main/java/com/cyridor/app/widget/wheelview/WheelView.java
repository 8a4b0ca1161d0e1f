/*
 * Draws a picker over an ArrayWheelAdapter, keeping the current index apart from a leftover pixel
 * drag. While dragging, whole rows of drag are moved into the current index through
 * setCurrentItem, which clamps the index and notifies every listener of each change. A release
 * drops the leftover, so the current row recenters. The item count is read from the adapter each
 * time it is needed.
 */
package com.cyridor.app.widget.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cyridor.app.adapter.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮：上下拖动选择一项，中间一行为当前项，上下各露出两行。当前项一变就通知 OnWheelChangedListener；
 * 换数据后当前项超出范围时退到最后一项，同样通知。
 */
public class WheelView extends View {

    private static final int VISIBLE_ROWS = 5;

    private ArrayWheelAdapter<?> adapter;
    /**
     * Kept within 0..count-1 while there are items. It starts at 0 and is left unchanged when the
     * count is zero.
     */
    private int currentItem;
    /**
     * Positive means dragged toward later items. It is reset to 0 on release and when the adapter
     * changes.
     */
    private float offset; // 当前项之外的拖动像素
    private float lastY;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        // Default of 18 sp in pixels; the row height scales from this size.
        paint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        int count = count();
        // Shrinking the data moves the index through setCurrentItem, so listeners hear about it.
        // With zero items that call returns early and currentItem keeps its old value.
        if (currentItem >= count) {
            setCurrentItem(Math.max(count - 1, 0));
        }
        offset = 0;
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        int count = count();
        if (count == 0) {
            return;
        }
        // Out-of-range requests are clamped rather than rejected, so 12 with 10 items becomes 9.
        index = Math.max(0, Math.min(count - 1, index));
        // Listeners fire only on an actual change, in the order they were added.
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, currentItem);
            }
        }
        invalidate();
    }

    private int count() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private float itemHeight() {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // A row is 1.6 times the text height, which leaves space above and below the glyphs.
        return (fm.descent - fm.ascent) * 1.6f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = (int) (itemHeight() * VISIBLE_ROWS) + getPaddingTop() + getPaddingBottom();
        // Only the height is sized to five rows; the width comes from the suggested minimum or the
        // parent's spec.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = itemHeight();
        float centerY = getHeight() / 2f;
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Two rows on each side plus one extra cover the rows that slide in while the offset is
        // nonzero.
        for (int i = currentItem - VISIBLE_ROWS / 2 - 1; i <= currentItem + VISIBLE_ROWS / 2 + 1; i++) {
            if (i < 0 || i >= count()) {
                continue;
            }
            // Subtracting the offset moves every row up as the finger drags up.
            float y = centerY + (i - currentItem) * itemHeight - offset;
            paint.setColor(i == currentItem ? Color.parseColor("#333333") : Color.parseColor("#AAAAAA"));
            canvas.drawText(adapter.getItemText(i).toString(), getWidth() / 2f,
                    y - (fm.ascent + fm.descent) / 2, paint);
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
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                offset += lastY - event.getY();
                lastY = event.getY();
                float itemHeight = itemHeight();
                // Rounding means a drag past half a row already moves the index. For example, with
                // a row height of 40 and an offset of 55 there is 1 step, leaving an offset of 15.
                int steps = Math.round(offset / itemHeight);
                if (steps != 0) {
                    int target = Math.max(0, Math.min(count() - 1, currentItem + steps));
                    // Only the rows actually moved are removed from the offset. At either end the
                    // target is clamped, and the remaining drag stays in the offset.
                    offset -= (target - currentItem) * itemHeight;
                    setCurrentItem(target);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The leftover drag is dropped, so the current row jumps straight back to the
                // center.
                offset = 0;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
