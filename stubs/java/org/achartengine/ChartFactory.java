package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for achartengine's chart factory (the chart library is not served): a plain line chart
 * view that joins each series' points with its colour and labels the x axis.
 */
public class ChartFactory {

    /**
     * Returns a plain View rather than the library's GraphicalView. It draws only points, joining
     * lines and x text labels, with no axes, grid, legend or titles, and the y scale always starts
     * at zero.
     */
    public static View getLineChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        return new View(context) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawColor(renderer.backgroundColor);
                float pad = 40, width = getWidth() - 2 * pad, height = getHeight() - 2 * pad;
                double xRange = Math.max(renderer.xMax - renderer.xMin, 1e-9), yMax = Math.max(renderer.yMax, 1e-9);
                paint.setColor(0xFF757575);
                paint.setTextSize(24);
                for (Map.Entry<Double, String> label : renderer.xTextLabels.entrySet()) {
                    canvas.drawText(label.getValue(), pad + (float) ((label.getKey() - renderer.xMin) / xRange) * width, getHeight() - 8, paint);
                }
                List<List<double[]>> all = dataset.getPoints();
                for (int s = 0; s < all.size(); s++) {
                    paint.setColor(renderer.getSeriesColor(s));
                    paint.setStrokeWidth(renderer.getSeriesLineWidth(s));
                    float lastX = 0, lastY = 0;
                    for (int i = 0; i < all.get(s).size(); i++) {
                        double[] point = all.get(s).get(i);
                        float x = pad + (float) ((point[0] - renderer.xMin) / xRange) * width;
                        float y = pad + height - (float) (point[1] / yMax) * height;
                        canvas.drawCircle(x, y, 6, paint);
                        if (i > 0) {
                            canvas.drawLine(lastX, lastY, x, y, paint);
                        }
                        lastX = x;
                        lastY = y;
                    }
                }
            }
        };
    }
}
