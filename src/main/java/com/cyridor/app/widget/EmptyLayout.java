/*
 * One view with a spinner and a message, whose content and visibility all come from setErrorType.
 * The constructor starts it in the loading state. Clicks go through an internal listener that
 * forwards to layoutClickListener unless loading is shown.
 */
package com.cyridor.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 列表的空白页：1 网络错误(点击重试)，2 加载中，3 暂无数据，4 隐藏
 */
public class EmptyLayout extends LinearLayout {
    public static final int NETWORK_ERROR = 1;
    public static final int NETWORK_LOADING = 2;
    public static final int NODATA = 3;
    public static final int HIDE_LAYOUT = 4;

    private final ProgressBar progressBar;
    private final TextView messageText;
    private OnClickListener layoutClickListener;
    private int errorType;

    public EmptyLayout(Context context) {
        this(context, null);
    }

    public EmptyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        progressBar = new ProgressBar(context);
        messageText = new TextView(context);
        messageText.setGravity(Gravity.CENTER);
        addView(progressBar);
        addView(messageText);
        // The guard lives in this internal listener. A later setOnClickListener call would replace
        // it and lose the loading check, so callers use setOnLayoutClickListener.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 加载中不响应点击
                if (errorType != NETWORK_LOADING && layoutClickListener != null) {
                    layoutClickListener.onClick(v);
                }
            }
        });
        // A new layout shows the spinner until a caller sets another state.
        setErrorType(NETWORK_LOADING);
    }

    public void setOnLayoutClickListener(OnClickListener listener) {
        layoutClickListener = listener;
    }

    public void setErrorType(int type) {
        errorType = type;
        // Made visible first so the three shown states need no visibility call of their own; the
        // hide case then overrides it.
        setVisibility(VISIBLE);
        switch (type) {
            case NETWORK_ERROR:
                progressBar.setVisibility(GONE);
                messageText.setText("网络异常，点击重试");
                break;
            case NETWORK_LOADING:
                progressBar.setVisibility(VISIBLE);
                messageText.setText("加载中…");
                break;
            case NODATA:
                progressBar.setVisibility(GONE);
                messageText.setText("暂无数据");
                break;
            case HIDE_LAYOUT:
            // Any unknown type, such as 0 or 5, hides the layout the same way as HIDE_LAYOUT.
            default:
                setVisibility(GONE);
                break;
        }
    }
}
