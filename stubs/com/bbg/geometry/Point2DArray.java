// Stand-in for the unavailable scene-graph library: a list of points given as x,y pairs.
package com.bbg.geometry;

public class Point2DArray {
    private final double[] xy;

    public Point2DArray(double[] xy) {
        this.xy = xy.clone();
    }

    int getNumPoints() {
        return xy.length / 2;
    }

    double getX(int i) {
        return xy[2 * i];
    }

    double getY(int i) {
        return xy[2 * i + 1];
    }
}
