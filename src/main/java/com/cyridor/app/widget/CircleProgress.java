/*
 * Draws a light grey full circle as the track, then a blue arc starting at 12 o'clock for
 * mSubCurProgress percent, then optional centered text. type switches both paints between stroke,
 * for a ring, and fill, for a sector drawn through the center like a pie slice. Each setter stores
 * its value and calls invalidate, so the next draw uses it.
 */
package com.cyridor.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度（0 到 100），如录音播放进度。type 为 0 画圆环，为 1 画扇形；setShowText 决定是否在中间写百分比。
 */
public class CircleProgress extends View {

    public static final int ARC = 0;
    public static final int SECTOR = 1;

    /**
     * Any value other than ARC is drawn as a sector.
     */
    private int type = ARC;
    private int mSubCurProgress;
    private boolean showText = true;
    private final Paint bottomPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        bottomPaint.setColor(Color.parseColor("#e8e8e8"));
        progressPaint.setColor(Color.parseColor("#268bf2"));
        textPaint.setColor(Color.parseColor("#898989"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setType(int type) {
        this.type = type;
        invalidate();
    }

    public void setmSubCurProgress(int progress) {
        // Clamped to the drawable range: 150 becomes 100, and -5 becomes 0.
        this.mSubCurProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a tenth of the shorter side; a 200 by 100 view gives 10.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        boolean ring = type == ARC;
        Paint.Style style = ring ? Paint.Style.STROKE : Paint.Style.FILL;
        bottomPaint.setStyle(style);
        progressPaint.setStyle(style);
        bottomPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);
        // In ring mode the oval is inset by half the stroke, so the stroke stays inside the view.
        // A sector fills the whole bounds.
        float inset = ring ? stroke / 2 : 0;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // The track is a full circle, so the unfilled part shows as grey.
        canvas.drawArc(oval, 0, 360, false, bottomPaint);
        // Starts at -90 degrees, which is the top. At 25% it sweeps 90 degrees clockwise, and in
        // sector mode it joins the center.
        canvas.drawArc(oval, -90, 360f * mSubCurProgress / 100, !ring, progressPaint);
        if (showText) {
            // The baseline is shifted by half of ascent plus descent, which centers the digits
            // vertically.
            canvas.drawText(mSubCurProgress + "%", getWidth() / 2f,
                    getHeight() / 2f - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }
}
