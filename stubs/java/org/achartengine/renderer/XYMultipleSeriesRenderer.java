package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for achartengine's chart settings (the chart library is not served). Kept: the axis
 * range, x labels, background and series renderers, which the plain line view draws; the rest of
 * the settings are taken and not used.
 */
public class XYMultipleSeriesRenderer {

    public enum Orientation {
        HORIZONTAL, VERTICAL
    }

    /**
     * Only these bounds are kept. There is no y minimum here, unlike the library, so charts drawn
     * from this renderer scale y from zero.
     */
    public double xMin, xMax = 1, yMax = 1;
    public int backgroundColor = 0xFFFFFFFF;
    public final Map<Double, String> xTextLabels = new TreeMap<>();
    public final List<XYSeriesRenderer> renderers = new ArrayList<>();

    public void setXAxisMin(double min) {
        xMin = min;
    }

    public void setXAxisMax(double max) {
        xMax = max;
    }

    public void setYAxisMax(double max) {
        yMax = max;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public int getSeriesColor(int index) {
        return index < renderers.size() ? renderers.get(index).color : 0xFF000000;
    }

    public float getSeriesLineWidth(int index) {
        return index < renderers.size() ? renderers.get(index).lineWidth : 1;
    }

    /**
     * From here down the setters are empty. Orientation, label counts, titles, text sizes, zoom,
     * pan, grid, margins and colours set here have no effect, whereas the library stores these
     * settings and uses them when drawing.
     */
    public void setOrientation(Orientation orientation) {
    }

    public void setXLabels(int count) {
    }

    public void setYLabels(int count) {
    }

    public void setChartTitle(String title) {
    }

    public void setXTitle(String title) {
    }

    public void setYTitle(String title) {
    }

    public void setChartTitleTextSize(float size) {
    }

    public void setAxisTitleTextSize(float size) {
    }

    public void setLabelsTextSize(float size) {
    }

    public void setLegendTextSize(float size) {
    }

    public void setZoomButtonsVisible(boolean visible) {
    }

    public void setPanEnabled(boolean x, boolean y) {
    }

    public void setClickEnabled(boolean enabled) {
    }

    public void setZoomEnabled(boolean x, boolean y) {
    }

    public void setZoomEnabled(boolean enabled) {
    }

    public void setExternalZoomEnabled(boolean enabled) {
    }

    public void setShowGridX(boolean show) {
    }

    public void setShowGridY(boolean show) {
    }

    public void setShowGrid(boolean show) {
    }

    public void setFitLegend(boolean fit) {
    }

    public void setAntialiasing(boolean antialiasing) {
    }

    public void setInScroll(boolean inScroll) {
    }

    public void setLegendHeight(int height) {
    }

    public void setXLabelsAlign(Paint.Align align) {
    }

    public void setYLabelsAlign(Paint.Align align) {
    }

    public void setTextTypeface(String name, int style) {
    }

    public void setYLabelsPadding(float padding) {
    }

    public void setBarSpacing(double spacing) {
    }

    public void setMarginsColor(int color) {
    }

    public void setApplyBackgroundColor(boolean apply) {
    }

    public void setMargins(int[] margins) {
    }
}
