/*
 * A horizontal, determinate progress bar fixed to a range of 0 to 100.
 */
package com.cyridor.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 横向进度条（0 到 100），如信誉分。
 */
public class MyProgressBar extends ProgressBar {

    public MyProgressBar(Context context) {
        this(context, null);
    }

    public MyProgressBar(Context context, AttributeSet attrs) {
        // Passing the platform horizontal style as the default style attribute makes it draw as a
        // bar rather than a spinner.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
        setMax(100);
    }
}
