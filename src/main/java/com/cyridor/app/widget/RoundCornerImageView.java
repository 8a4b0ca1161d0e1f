/*
 * An ImageView that clips its image drawing to a rounded rectangle with 10 dp corners.
 */
package com.cyridor.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 四角圆弧裁剪的 ImageView。
 */
public class RoundCornerImageView extends ImageView {

    private final Path clipPath = new Path();
    private final RectF rect = new RectF();

    public RoundCornerImageView(Context context) {
        super(context);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 10 dp converted to pixels; density 3 gives 30 px.
        float radius = 10 * getResources().getDisplayMetrics().density;
        rect.set(0, 0, getWidth(), getHeight());
        // Rebuilt on every draw so the clip follows the current size.
        clipPath.reset();
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // The clip is set before super.onDraw, so only the image is cut. The background is drawn
        // earlier by View.draw and keeps square corners.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
