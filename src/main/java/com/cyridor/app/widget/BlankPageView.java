/*
 * Builds a full-size, vertical, centered LinearLayout in code from the application context,
 * holding the image above the text. Clicks anywhere on it are forwarded to the listener, which is
 * read at click time, so it can be set or replaced after construction.
 */
package com.cyridor.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyridor.app.TimeApplication;

/**
 * 空白页：一张图片和一行提示，点击整页通知监听者。getBlankView 返回要加入容器的视图。
 */
public class BlankPageView {

    private final LinearLayout blankView;
    private OnBlankListener listener;

    public BlankPageView(String content, int resId) {
        // The application context is used, so no activity is needed to build the view.
        Context context = TimeApplication.getInstance();
        blankView = new LinearLayout(context);
        blankView.setOrientation(LinearLayout.VERTICAL);
        blankView.setGravity(Gravity.CENTER);
        blankView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView image = new ImageView(context);
        image.setImageResource(resId);
        blankView.addView(image);
        TextView text = new TextView(context);
        text.setText(content);
        text.setTextColor(Color.GRAY);
        text.setGravity(Gravity.CENTER);
        // The top padding puts a gap between the image and the text.
        text.setPadding(0, 20, 0, 0);
        blankView.addView(text);
        blankView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click before any listener is set does nothing.
                if (listener != null) {
                    listener.onClick();
                }
            }
        });
    }

    public View getBlankView() {
        return blankView;
    }

    public void setOnBlankClickListener(OnBlankListener listener) {
        this.listener = listener;
    }

    public interface OnBlankListener {
        void onClick();
    }
}
