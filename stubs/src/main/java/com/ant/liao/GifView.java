// Stand-in for the GifView library (not served): shows an animated GIF resource through android.graphics.Movie.
package com.ant.liao;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

public class GifView extends View {

    /** How the first frame shows while the GIF is read; here it is read at once, so only COVER is used. */
    public enum GifImageType {
        COVER
    }

    private Movie movie;
    private long start;
    private int showWidth = -1;
    private int showHeight = -1;
    private GifImageType type = GifImageType.COVER;

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setGifImage(int resId) {
        InputStream in = getResources().openRawResource(resId);
        movie = Movie.decodeStream(in);
        try {
            in.close();
        } catch (Exception ignored) {
        }
        start = 0;
        requestLayout();
        invalidate();
    }

    public void setShowDimension(int width, int height) {
        if (width > 0 && height > 0) {
            showWidth = width;
            showHeight = height;
            requestLayout();
        }
    }

    /**
     * The type is stored but never read in this stub, while the GifView library uses it to decide
     * what shows while the GIF is still being decoded.
     */
    public void setGifImageType(GifImageType type) {
        this.type = type;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = showWidth > 0 ? showWidth : movie != null ? movie.width() : 0;
        int h = showHeight > 0 ? showHeight : movie != null ? movie.height() : 0;
        setMeasuredDimension(resolveSize(w + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(h + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) return;
        long now = SystemClock.uptimeMillis();
        if (start == 0) start = now;
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - start) % duration));
        int save = canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        if (showWidth > 0 && showHeight > 0) {
            canvas.scale((float) showWidth / movie.width(), (float) showHeight / movie.height());
        }
        movie.draw(canvas, 0, 0);
        canvas.restoreToCount(save);
        if (getVisibility() == VISIBLE) postInvalidateDelayed(100);
    }
}
