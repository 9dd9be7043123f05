package com.fensabex.ui.util.cable.routing;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * Cable Router interface that allows different styles of the cable to be drawn between ports
 *
 */
public interface Router {

    /**
     * Appends a route from _start to _end to _path and returns it. The path is not reset first.
     */
    Path2D route(Point2D _start, Point2D _end, boolean _proxy, Path2D _path);


}
