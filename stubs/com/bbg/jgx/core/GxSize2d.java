// Stand-in for the unavailable scene-graph library: a mutable width / height pair.
package com.bbg.jgx.core;

import java.awt.geom.Dimension2D;

public class GxSize2d extends Dimension2D {
    public double width, height;

    public GxSize2d() {
    }

    public GxSize2d(double w, double h) {
        width = w;
        height = h;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public void setSize(double w, double h) {
        width = w;
        height = h;
    }
}
