/*
 * A read-only five-star rating display in the platform's small rating style.
 */
package com.cyridor.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

/**
 * 五颗星的评分显示，setStarMark 设置分数。
 */
public class StarBar extends RatingBar {

    public StarBar(Context context) {
        this(context, null);
    }

    public StarBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.ratingBarStyleSmall);
        setNumStars(5);
        // Ratings move in half-star steps.
        setStepSize(0.5f);
        // Indicator mode ignores touches, so only setStarMark changes the value.
        setIsIndicator(true);
    }

    public void setStarMark(float mark) {
        setRating(mark);
    }
}
