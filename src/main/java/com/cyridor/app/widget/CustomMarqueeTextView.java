/*
 * Keeps single-line text scrolling whenever it is too long to fit. Marquee only runs on focused
 * views, so isFocused always returns true, and a repeat limit of -1 repeats without end.
 */
package com.cyridor.app.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 单行跑马灯文本：一直当作有焦点，文字过长时滚动显示。
 */
public class CustomMarqueeTextView extends TextView {

    public CustomMarqueeTextView(Context context) {
        this(context, null);
    }

    public CustomMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
