/*
 * Draws a progress ring: a grey full circle, a green arc over it sized by a 0-100 value, and
 * centred text. Setters store the state and call invalidate, and onDraw works out all geometry
 * from the current size, so nothing needs recomputing on resize.
 */
package com.galridex.reader.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A ring filled to a percentage, with a text in its middle.
 */
public class CircleProgressView extends View {

    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private float mValue;
    private String mText = "";

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 10dp in pixels: at density 2.0 the stroke is 20px.
        float stroke = 10 * getResources().getDisplayMetrics().density;
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(stroke);
        mRimPaint.setColor(0xFFDDDDDD);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(stroke);
        mBarPaint.setColor(0xFF2E7D32);
        mTextPaint.setColor(0xFF212121);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Moves the ring to value (0-100). */
    public void setValueAnimated(float value) {
        // The animation starts from the value currently drawn, so a second call carries on from
        // wherever the ring is.
        ValueAnimator animator = ValueAnimator.ofFloat(mValue, value);
        animator.addUpdateListener(a -> {
            mValue = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    public String getText() {
        return mText;
    }

    /** Text size in sp. */
    public void setTextSize(int size) {
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = mRimPaint.getStrokeWidth();
        // The bounds are inset by the full stroke width. Because the stroke is centred on the arc,
        // half a stroke of margin is left at each edge.
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
        // The arc starts at -90 (the top) and sweeps clockwise; a value of 25 gives a 90-degree
        // arc from 12 to 3 o'clock.
        canvas.drawArc(mBounds, -90, 360 * mValue / 100f, false, mBarPaint);
        // ascent is negative, so subtracting half of descent+ascent moves the baseline down and
        // centres the glyphs vertically.
        canvas.drawText(mText, getWidth() / 2f, getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
    }
}
