/*
 * Shows white, centered text over an oval background. The override of setBackgroundColor builds a
 * new oval GradientDrawable in that colour each time, so a colour change keeps the round shape.
 * The oval is a true circle only when the view is square.
 */
package com.cyridor.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 圆形底色上显示一个字，底色由 setBackgroundColor 设置。
 */
public class CircleTextView extends TextView {

    public CircleTextView(Context context) {
        this(context, null);
    }

    public CircleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
    }

    public void setNotifiText(String text) {
        setText(text);
    }

    @Override
    public void setBackgroundColor(int color) {
        // A fresh drawable is made per call, so views never share or change each other's
        // background.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        setBackground(circle);
    }
}
