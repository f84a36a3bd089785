package org.achartengine.chart;

/** Stand-in for achartengine's point shapes (the chart library is not served): the one used. */
public enum PointStyle {
    CIRCLE
}
