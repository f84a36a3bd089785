package org.achartengine.renderer;

import android.graphics.Paint;

import org.achartengine.chart.PointStyle;

/**
 * Stand-in for achartengine's look of one series (the chart library is not served). The colour and
 * line width are drawn; the other settings are taken and not used by this plain renderer.
 */
public class XYSeriesRenderer {

    int color = 0xFF000000;
    float lineWidth = 1;

    public void setColor(int color) {
        this.color = color;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setPointStyle(PointStyle pointStyle) {
    }

    public void setPointStrokeWidth(float width) {
    }

    public void setFillPoints(boolean fill) {
    }

    public void setChartValuesSpacing(float spacing) {
    }

    public void setChartValuesTextSize(float size) {
    }

    public void setChartValuesTextAlign(Paint.Align align) {
    }

    public void setDisplayChartValues(boolean display) {
    }
}
