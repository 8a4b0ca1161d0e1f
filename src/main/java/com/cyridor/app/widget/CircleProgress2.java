/*
 * Draws a circular progress indicator in one of three styles: a ring with a percentage label, a
 * wedge starting at a chosen third of the circle, or a disc filled from the bottom with a label.
 * The inner CircleAttribute holds the paints and two ovals. onSizeChanged fits the ovals to the
 * view through autoFix, and onDraw reads them together with the progress value. setmSubCurProgress
 * sets the percentage directly. setmNumber switches to sector style, and onDraw then derives the
 * percentage and start angle from a bit set. setSelected swaps in a second colour, and only sector
 * style uses it.
 */
package com.cyridor.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgress2 extends View {

    private CircleAttribute mCircleAttribute;

    /**
     * Three-bit mask of circle thirds, read only when type is SECTOR. setmNumber is its only
     * setter.
     */
    private int mNumber;

    /**
     * Divisor for the sweep angle only. The ROUND fill treats progress as a share of 100 whatever
     * this holds.
     */
    private int mMaxProgress = 100;

    /**
     * In SECTOR style onDraw overwrites this from mNumber, so the derived value remains if the
     * style is later changed.
     */
    private int mSubCurProgress;

    private boolean selected;

    private int type = ARC;

    public static final int ARC = 0;
    public static final int SECTOR = 1;
    public static final int ROUND = 2;

    public CircleProgress2(Context context) {
        this(context, null);
    }

    public CircleProgress2(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultParam();
    }

    /**
     * Runs before any size is known, so the ovals stay empty until onSizeChanged calls autoFix.
     */
    private void defaultParam() {
        mCircleAttribute = new CircleAttribute();

        mMaxProgress = 100;
        mSubCurProgress = 0;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float drawPos = -90;

        // mNumber acts as a three-bit set of 120° thirds: 1 is -90°–30°, 2 is 30°–150° and 4 is
        // 150°–270°, and sums cover adjacent pairs. In SECTOR style this replaces the value from
        // setmSubCurProgress; only values outside 0–7 keep it. Other styles keep it.
        if (type != SECTOR) {
            drawPos = -90;
        } else if (mNumber == 0) {
            mSubCurProgress = 0;
            drawPos = -90;
        } else if (mNumber == 1) {
            mSubCurProgress = 33;    // 后面画东西要用
            drawPos = -90;
        } else if (mNumber == 2) {
            mSubCurProgress = 33;    // 后面画东西要用
            drawPos = 30;
        } else if (mNumber == 3) {
            drawPos = -90;
            mSubCurProgress = 66;
        } else if (mNumber == 4) {
            drawPos = 150;
            mSubCurProgress = 33;
        } else if (mNumber == 6) {
            mSubCurProgress = 66;
            drawPos = 30;
        } else if (mNumber == 5) {
            drawPos = 150;
            mSubCurProgress = 66;
        } else if (mNumber == 7) {
            drawPos = -90;
            mSubCurProgress = 100;
        }

        Paint subPaint;

        if (selected) {
            subPaint = mCircleAttribute.mSelectedSubPaint;
        } else {
            subPaint = mCircleAttribute.mSubPaint;
        }

        // 绘制百分比
        float sweepAngle = (float) (360 * mSubCurProgress) / mMaxProgress;

       Rect r = new Rect();

        String text = String.valueOf(mSubCurProgress + "%");

        mCircleAttribute.mTextPaint.getTextBounds(text, 0, text.length(), r);

        // Adding half the label's bound height to the centre y as the baseline roughly centres the
        // text vertically; integer halving drops an odd pixel.
        int height = r.bottom - r.top;

        switch (type) {
            case ARC: {
                // Forms a ring: a full background disc, then a progress wedge through the centre,
                // then an inner disc inset by mSidePaintInterval that covers the wedge's middle so
                // only the outer band shows.
                canvas.drawArc(mCircleAttribute.mRoundOval, 0, 360, mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mBottomPaint);

                // Uses the fixed start angle and the unselected paint, so drawPos and the selected
                // flag have no effect here. Progress 66 of 100 sweeps 360*66/100 = 237.6°.
                canvas.drawArc(mCircleAttribute.mRoundOval, mCircleAttribute.mDrawPos, sweepAngle, mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mSubPaint);

                canvas.drawArc(mCircleAttribute.inRoundOval, 0, 360, mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mMainPaints);

                mCircleAttribute.mTextPaint.setColor(mCircleAttribute.mTextPaintColor);

                canvas.drawText(mSubCurProgress + "%", mCircleAttribute.mRoundOval.centerX(), mCircleAttribute.mRoundOval.centerY() + (height / 2), mCircleAttribute.mTextPaint);
            }
            break;

            case SECTOR: {

                // This changes the shared text paint; ARC sets its own text colour before drawing.
                mCircleAttribute.mTextPaint.setColor(Color.WHITE);
                // Sector style draws the background disc and one wedge, with no label.
                canvas.drawArc(mCircleAttribute.mRoundOval, 0, 360, mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mBottomPaint);
                // mNumber 6 gives start 30° and progress 66, so the wedge sweeps 237.6° across the
                // second and third thirds.
                canvas.drawArc(mCircleAttribute.mRoundOval, drawPos, sweepAngle, mCircleAttribute.mBRoundPaintsFill, subPaint);

            }
            break;

            case ROUND: {

                // This is the top edge of the clip: an oval from 0 to 200 at 33% gives 134, so the
                // lower part shows.
                float clipHeight = mCircleAttribute.mRoundOval.bottom - (mCircleAttribute.mRoundOval.height() * mSubCurProgress / 100f);

                mCircleAttribute.mTextPaint.setColor(Color.WHITE);
                canvas.drawArc(mCircleAttribute.mRoundOval, 0, 360, mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mBottomPaint);
                // Save and restore limit the clip to the fill, so the background disc and the
                // label stay whole.
                canvas.save();
                RectF rectF = new RectF();
                rectF.set(mCircleAttribute.mRoundOval.left, clipHeight, mCircleAttribute.mRoundOval.right, mCircleAttribute.mRoundOval.bottom);
                canvas.clipRect(rectF);
                // useCenter is passed as true here, so the clipped area fills as part of a disc.
                canvas.drawArc(mCircleAttribute.mRoundOval, 0, 360, true, mCircleAttribute.mSubPaint);
                canvas.restore();
                canvas.drawText(mSubCurProgress + "%", mCircleAttribute.mRoundOval.centerX(), mCircleAttribute.mRoundOval.centerY() + (height / 2), mCircleAttribute.mTextPaint);

            }
            break;
        }


    }

    /**
     * No range check is made. In SECTOR style the next draw may replace this value from mNumber.
     */
    public void setmSubCurProgress(int mSubCurProgress) {
        this.mSubCurProgress = mSubCurProgress;
        invalidate();
    }

    /**
     * Forces SECTOR style, so leaving it takes a later setType call.
     */
    public void setmNumber(int mNumber) {
        type = SECTOR;
        this.mNumber = mNumber;
        invalidate();
    }

    /**
     * The flag is stored for onDraw's SECTOR branch; the superclass method is not called.
     */
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        invalidate();
    }

    /**
     * Takes effect on the next draw; no redraw is requested here.
     */
    public void setType(int type) {
        this.type = type;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Height copies the width so the view is square when the height spec allows it. Width
        // EXACTLY 300 with height AT_MOST 200 resolves to 300 by 200.
        heightSize = specSize;
        setMeasuredDimension(resolveSize(specSize, widthMeasureSpec), resolveSize(heightSize, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before this first call the ovals are empty, so nothing visible is drawn.
        mCircleAttribute.autoFix(w, h);
    }

    /**
     * Styling shared by every draw: colours, paints built once in the constructor, and the outer
     * and inner ovals that autoFix sets from the enclosing view's padding.
     */
    class CircleAttribute {
        /**
         * Passed as drawArc's useCenter, so arcs become wedges through the centre.
         */
        public boolean mBRoundPaintsFill = true;
        /**
         * Start angle for ARC. Android angles run clockwise from three o'clock, so -90 is twelve
         * o'clock.
         */
        public int mDrawPos = -90;
        public int mSubPaintColor = Color.parseColor("#268bf2");
        public int mBottomPaintColor = Color.parseColor("#e8e8e8");
        public int mSelectedSubPaintColor = Color.parseColor("#fc4533");

        public int mMainPaintColor = Color.WHITE;
        /**
         * Every paint fills, so this width only matters as the oval inset in autoFix, where 0 adds
         * nothing.
         */
        public int mPaintWidth = 0;
        public RectF mRoundOval = new RectF();
        public RectF inRoundOval = new RectF();
        /**
         * Inset in pixels from the outer to the inner oval, which sets the ARC ring's thickness.
         */
        public int mSidePaintInterval = 8;
        public int mTextPaintColor = Color.parseColor("#898989");
        /**
         * Pixels, as Paint.setTextSize takes them.
         */
        public int mTextSize = 22;

        public Paint mMainPaints;
        public Paint mSubPaint;
        public Paint mBottomPaint;
        public Paint mSelectedSubPaint;
        public Paint mTextPaint;


        public CircleAttribute() {
            initMainPaint();
        }

        /**
         * Colours are copied from the fields into the paints here, so changing a colour field
         * later leaves its paint unchanged. ARC is the one case that re-applies mTextPaintColor on
         * each draw.
         */
        private void initMainPaint() {
            mMainPaints = new Paint();
            mMainPaints.setAntiAlias(true);
            mMainPaints.setStyle(Paint.Style.FILL);
            mMainPaints.setStrokeWidth(mPaintWidth);
            mMainPaints.setColor(mMainPaintColor);

            mSubPaint = new Paint();
            mSubPaint.setAntiAlias(true);
            mSubPaint.setStyle(Paint.Style.FILL);
            mSubPaint.setStrokeWidth(mPaintWidth);
            mSubPaint.setColor(mSubPaintColor);

            mSelectedSubPaint = new Paint();
            mSelectedSubPaint.setAntiAlias(true);
            mSelectedSubPaint.setStyle(Paint.Style.FILL);
            mSelectedSubPaint.setStrokeWidth(mPaintWidth);
            mSelectedSubPaint.setColor(mSelectedSubPaintColor);

            mBottomPaint = new Paint();
            mBottomPaint.setAntiAlias(true);
            mBottomPaint.setStyle(Paint.Style.FILL);
            mBottomPaint.setStrokeWidth(mPaintWidth);
            mBottomPaint.setColor(mBottomPaintColor);

            mTextPaint = new Paint();
            mTextPaint.setAntiAlias(true);
            mTextPaint.setColor(mTextPaintColor);
            mTextPaint.setTextSize(mTextSize);
            mTextPaint.setTextAlign(Paint.Align.CENTER);


        }

        public void autoFix(int w, int h) {
            // The inner oval is inset from the outer one. With mPaintWidth 0 and no padding, w=100
            // gives an outer oval of 0–100 and an inner one of 8–92.
            int left = getPaddingLeft();
            int right = getPaddingRight();
            int top = getPaddingTop();
            int bottom = getPaddingBottom();
            // The outer oval fills the padded area, so it is a circle only when that area is
            // square.
            mRoundOval.set((mPaintWidth / 2 + left), (mPaintWidth / 2 + top), (w - right - mPaintWidth / 2), (h - bottom - mPaintWidth / 2));
            inRoundOval.set(mRoundOval.left + mSidePaintInterval, mRoundOval.top + mSidePaintInterval, mRoundOval.right - mSidePaintInterval, mRoundOval.bottom - mSidePaintInterval);
        }
    }
}
