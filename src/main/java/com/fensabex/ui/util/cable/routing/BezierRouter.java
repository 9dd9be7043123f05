/*
 * Appends one cubic Bezier from start to end to the caller's path, with control points level with
 * each endpoint and pushed sideways by a share of the gap.
 */
package com.fensabex.ui.util.cable.routing;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * Draws cable from port to port with a smooth Bezier curve
 *
 */
public class BezierRouter implements Router {
    @Override
    public Path2D route(Point2D _start, Point2D _end, boolean _proxy, Path2D _path) {
        double px1 = _start.getX();
        double py1 = _start.getY();
        double px2 = _end.getX();
        double py2 = _end.getY();
        double cx1, cy1, cx2, cy2, dist_x;
        // Backward non-proxy case: px1 = 200 and px2 = 100 give -35, then 166.25, so the control
        // points at 366.25 and -66.25 make the cable loop outward.
        dist_x = (px2 - px1) * 0.35;
        if (!_proxy && px2 < px1) {
            dist_x *= -4.75;
            dist_x = Math.min(dist_x, 350.0);
        }
        cx1 = px1 + dist_x;
        cy1 = py1;
        cx2 = px2 - dist_x;
        cy2 = py2;
        Path2D curve = _path;
        curve.moveTo(px1, py1);
        curve.curveTo(cx1, cy1, cx2, cy2, px2, py2);
        return curve;
    }
}
