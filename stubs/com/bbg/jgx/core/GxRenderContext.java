// Stand-in for the unavailable scene-graph library: what a prim gets while it is painted.
package com.bbg.jgx.core;

import java.awt.*;
import java.awt.geom.*;

/**
 * The graphics of a paint pass. While a prim paints, the Graphics2D is already transformed to the prim's
 * local coordinates and getScale() is the total zoom from local coordinates to device pixels.
 */
public class GxRenderContext {
    private final Graphics2D graphics;
    private double scale;

    public GxRenderContext(Graphics2D g, double scale) {
        this.graphics = g;
        this.scale = scale;
    }

    public double getScale() {
        return scale;
    }

    void setScale(double s) {
        scale = s;
    }

    public Graphics2D getGraphics() {
        return graphics;
    }

    /** The current clip in local coordinates (a very large rectangle when there is no clip). */
    public Rectangle2D getLocalClip() {
        Shape clip = graphics.getClip();
        if (clip == null) {
            return new Rectangle2D.Double(-1e7, -1e7, 2e7, 2e7);
        }
        return clip.getBounds2D();
    }
}
