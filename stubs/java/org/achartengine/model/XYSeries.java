package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for achartengine's series of (x, y) points (the chart library is not served). */
public class XYSeries {

    private final String mTitle;
    final List<double[]> points = new ArrayList<>();

    public XYSeries(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void add(double x, double y) {
        points.add(new double[]{x, y});
    }
}
