/*
 * Appends a right-angled cable path to the caller's path: three segments turning at the horizontal
 * midpoint when the end lies far enough right, otherwise five segments that step out from each
 * port and cross at the vertical midpoint.
 */
package com.fensabex.ui.util.cable.routing;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

public class OrthogonalRouter implements Router {
    private static final double MIN_X = 32.0;
    private static final double MAX_X = 40.0;

    @Override
    public Path2D route(Point2D _start, Point2D _end, boolean _proxy, Path2D _path) {
        double px1 = _start.getX();
        double py1 = _start.getY();
        double px2 = _end.getX();
        double py2 = _end.getY();
        double dist_x;
        dist_x = (px2 - px1) * 0.5;
        Path2D curve = _path;
        // Short and backward gaps take this branch: px1 = 100 and px2 = 0 give -50, clamped to 40,
        // so the path runs out to 140, crosses at midY, and comes back in from -40.
        if (dist_x < MIN_X) {
            double midY = py1 + ((py2 - py1) * 0.5);
            dist_x = Math.abs(dist_x);
            dist_x = Math.min(Math.max(dist_x, MIN_X), MAX_X);

            curve.moveTo(px1, py1);

            curve.lineTo(px1 + dist_x, py1);
            curve.lineTo(px1 + dist_x, midY);
            curve.lineTo(px2 - dist_x, midY);
            curve.lineTo(px2 - dist_x, py2);
            curve.lineTo(px2, py2);
        } else {
            curve.moveTo(px1, py1);

            curve.lineTo(px1 + dist_x, py1);
            curve.lineTo(px1 + dist_x, py2);
            curve.lineTo(px2, py2);
        }

        return curve;
    }
}
