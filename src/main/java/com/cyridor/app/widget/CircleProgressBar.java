/*
 * Both constructors make the bar indeterminate. setColorSchemeResources tints the spinner with the
 * first colour only, and an empty call changes nothing.
 */
package com.cyridor.app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 加载中的圆形进度条，颜色取 setColorSchemeResources 的第一种。
 */
public class CircleProgressBar extends ProgressBar {

    public CircleProgressBar(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    public void setColorSchemeResources(int... colorResIds) {
        if (colorResIds.length > 0) {
            // setIndeterminateTintList exists from API 21.
            setIndeterminateTintList(ColorStateList.valueOf(getResources().getColor(colorResIds[0])));
        }
    }
}
