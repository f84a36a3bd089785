package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for achartengine's set of series (the chart library is not served). */
public class XYMultipleSeriesDataset {

    final List<XYSeries> series = new ArrayList<>();

    public void addSeries(XYSeries xySeries) {
        series.add(xySeries);
    }

    /** The series' points, in the order added. */
    public List<List<double[]>> getPoints() {
        List<List<double[]>> all = new ArrayList<>();
        for (XYSeries one : series) {
            all.add(one.points);
        }
        return all;
    }
}
