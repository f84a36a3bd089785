/*
 * Stores two angles and redraws. onDraw sizes the stroke from the view and paints three arcs one
 * after another with one reused Paint, changing its colour before each arc.
 */
package com.galridex.reader.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring of a test's answers: correct (green) and incorrect (red) arcs in degrees, skipped (grey)
 * for the rest of the circle.
 */
public class DonutChart extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mCorrectAngle, mIncorrectAngle;

    public DonutChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public void setDonutChartIndexes(int correctAngle, int incorrectAngle) {
        mCorrectAngle = correctAngle;
        mIncorrectAngle = incorrectAngle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a sixth of the shorter side, and the bounds are inset by half of it so the
        // ring reaches the edges. A 120px view gives a 20px stroke inset 10px.
        float stroke = Math.min(getWidth(), getHeight()) / 6f;
        mPaint.setStrokeWidth(stroke);
        mBounds.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        float start = -90;
        mPaint.setColor(Color.rgb(46, 125, 50));
        canvas.drawArc(mBounds, start, mCorrectAngle, false, mPaint);
        mPaint.setColor(Color.rgb(198, 40, 40));
        canvas.drawArc(mBounds, start + mCorrectAngle, mIncorrectAngle, false, mPaint);
        mPaint.setColor(Color.rgb(189, 189, 189));
        // Grey starts where red ends: correct 180 and incorrect 90 leave a 90-degree grey arc
        // starting at 180.
        canvas.drawArc(mBounds, start + mCorrectAngle + mIncorrectAngle, 360 - mCorrectAngle - mIncorrectAngle, false, mPaint);
    }
}
