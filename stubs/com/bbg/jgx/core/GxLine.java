// Stand-in for the unavailable scene-graph library: an open polyline drawn with a stroke.
package com.bbg.jgx.core;

import com.bbg.geometry.Line2DShape;

/** A path without a paint: the line is only stroked, never filled; its bounds are those of the points. */
public class GxLine extends GxPath {

    public GxLine(Line2DShape s) {
        super(s);
    }
}
