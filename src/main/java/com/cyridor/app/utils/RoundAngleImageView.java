/*
 * An ImageView with rounded corners. Each draw renders the view into an offscreen bitmap, cuts out
 * the four corner areas with DST_OUT paths, and copies the bitmap onto the real canvas. The corner
 * radii come from XML attributes or from a 5-pixel default scaled by screen density, and each
 * corner is a closed path: two straight edges meeting at the view corner plus one quarter arc.
 */
package com.cyridor.app.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cyridor.app.R;

public class RoundAngleImageView extends ImageView{
    /**
     * Radii in pixels. Without attributes, 5 is multiplied by density, for example 5 × 3.0 = 15
     * px. With attributes, an unset value keeps a raw 5 px.
     */
    private int cornerRadiusX =5; // 默认5px
    private int cornerRadiusY=5;

    private Paint cornerPaint;
    private Paint clearPaint;

    public RoundAngleImageView(Context context) {
        super(context);
        initAttrs(context, null);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }

    private void initAttrs(Context context, AttributeSet attrs) {

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.RoundAngleImageView);
            // Indexes 0 and 1 are the first two entries of R.styleable.RoundAngleImageView.
            cornerRadiusX = ta.getDimensionPixelSize(0, cornerRadiusX);
            cornerRadiusY = ta.getDimensionPixelSize(1, cornerRadiusY);
            ta.recycle();
        } else {
            // 默认值按屏幕密度换算
            float density = context.getResources().getDisplayMetrics().density;
            cornerRadiusX = (int) (cornerRadiusX * density);
            cornerRadiusY = (int) (cornerRadiusY * density);
        }

        cornerPaint = new Paint();
        cornerPaint.setColor(0xFFFFFFFF);
        cornerPaint.setAntiAlias(true);
        // DST_OUT erases the bitmap wherever this opaque paint covers it, leaving those corner
        // pixels fully transparent.
        cornerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        clearPaint = new Paint();
        // A null xfermode means normal source-over drawing, so the transparent corners show what
        // lies beneath.
        clearPaint.setXfermode(null);
    }

    @Override
    public void draw(Canvas canvas) {
        // Skips drawing at zero size, where Bitmap.createBitmap would throw.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        // 用一个新的图层绘制自身
        Bitmap selfBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas selfCanvas = new Canvas(selfBitmap);
        super.draw(selfCanvas);

        // 擦掉四个角
        // 通过Canvas.drawPath方法画出一个扇形
        drawTopLeftCorner(selfCanvas);
        drawTopRightCorner(selfCanvas);
        drawBottomLeftCorner(selfCanvas);
        drawBottomRightCorner(selfCanvas);

        // 将画好图的新图层绘制到原图层
        canvas.drawBitmap(selfBitmap, 0, 0, clearPaint);
        selfBitmap.recycle();
    }

    /**
     * With radius 15 the oval box is 0,0–30,30. The arc runs from (15,0) counterclockwise to
     * (0,15), so the closed shape is the sliver between the view corner and the curve.
     */
    private void drawTopLeftCorner(Canvas canvas) {
        Path arc = new Path();
        arc.moveTo(0, cornerRadiusY);
        arc.lineTo(0, 0);
        arc.lineTo(cornerRadiusX, 0);
        arc.arcTo(new RectF(0, 0, cornerRadiusX * 2, cornerRadiusY * 2), -90, -90);
        arc.close();
        canvas.drawPath(arc, cornerPaint);
    }

    private void drawBottomLeftCorner(Canvas canvas) {
        Path arc = new Path();
        arc.moveTo(0, getHeight() - cornerRadiusY);
        arc.lineTo(0, getHeight());
        arc.lineTo(cornerRadiusX, getHeight());
        // Starts at 90° (the bottom point, at cornerRadiusX across) and sweeps 90° clockwise to
        // the left point, at height minus cornerRadiusY.
        arc.arcTo(new RectF(0, getHeight() - cornerRadiusY * 2, 0 + cornerRadiusX * 2, getHeight()), 90, 90);
        arc.close();
        canvas.drawPath(arc, cornerPaint);
    }

    private void drawBottomRightCorner(Canvas canvas) {
        Path arc = new Path();
        arc.moveTo(getWidth() - cornerRadiusX, getHeight());
        arc.lineTo(getWidth(), getHeight());
        arc.lineTo(getWidth(), getHeight() - cornerRadiusY);
        // Starts at 0° (the right point, at height minus cornerRadiusY) and sweeps to 90° (the
        // bottom point, at width minus cornerRadiusX), matching the two line ends.
        arc.arcTo(new RectF(getWidth() - cornerRadiusX * 2, getHeight() - cornerRadiusY * 2, getWidth(), getHeight()), 0, 90);
        arc.close();
        canvas.drawPath(arc, cornerPaint);
    }

    private void drawTopRightCorner(Canvas canvas) {
        Path arc = new Path();
        arc.moveTo(getWidth(), cornerRadiusY);
        arc.lineTo(getWidth(), 0);
        arc.lineTo(getWidth() - cornerRadiusX, 0);

        // Starts at -90° (the top point, at width minus cornerRadiusX) and sweeps clockwise to the
        // right point, at cornerRadiusY.
        arc.arcTo(new RectF(getWidth() - cornerRadiusX * 2, 0, getWidth(), 0 + cornerRadiusY * 2), -90, 90);
        arc.close();

        canvas.drawPath(arc, cornerPaint);
    }

}
