// Stand-in for the unavailable scene-graph library: an open polyline through a list of points.
package com.bbg.geometry;

import java.awt.geom.*;

/**
 * The polyline is not closed: drawn, it shows only the segments between the points; filled, Java2D
 * closes it implicitly.
 */
public class Line2DShape extends Path2D.Double {
    private static final long serialVersionUID = 1L;

    public Line2DShape(Point2DArray pts) {
        for (int i = 0; i < pts.getNumPoints(); i++) {
            if (i == 0) {
                moveTo(pts.getX(i), pts.getY(i));
            } else {
                lineTo(pts.getX(i), pts.getY(i));
            }
        }
    }
}
