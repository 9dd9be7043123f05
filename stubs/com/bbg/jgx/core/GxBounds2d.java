// Stand-in for the unavailable scene-graph library: a rectangle that knows when nothing has been added to it yet.
package com.bbg.jgx.core;

import java.awt.geom.*;

/**
 * A Rectangle2D.Double with an "empty" flag: a new or reset bounds is empty, and adding a rectangle or
 * point to an empty bounds takes that rectangle or point as it is (rather than growing from the origin).
 */
public class GxBounds2d extends Rectangle2D.Double {
    private static final long serialVersionUID = 1L;

    private boolean empty = true;

    public GxBounds2d() {
    }

    public void resetToZero() {
        super.setRect(0, 0, 0, 0);
        empty = true;
    }

    @Override
    public void setRect(double x, double y, double w, double h) {
        super.setRect(x, y, w, h);
        empty = false;
    }

    @Override
    public void setRect(Rectangle2D r) {
        if (r instanceof GxBounds2d && ((GxBounds2d) r).empty) {
            resetToZero();
        } else {
            setRect(r.getX(), r.getY(), r.getWidth(), r.getHeight());
        }
    }

    @Override
    public void add(Rectangle2D r) {
        if (r instanceof GxBounds2d && ((GxBounds2d) r).empty) {
            return;
        }
        if (empty) {
            setRect(r);
        } else {
            super.add(r);
        }
    }

    @Override
    public void add(double px, double py) {
        if (empty) {
            setRect(px, py, 0, 0);
        } else {
            super.add(px, py);
        }
    }

    @Override
    public boolean isEmpty() {
        return empty;
    }

    /** Moves every edge inwards by dx / dy; negative values grow the bounds. */
    public GxBounds2d inset(double dx, double dy) {
        setRect(x + dx, y + dy, width - 2 * dx, height - 2 * dy);
        return this;
    }

    public Point2D getCenter2D() {
        return new Point2D.Double(getCenterX(), getCenterY());
    }

    boolean sameAs(GxBounds2d o) {
        if (empty || o.empty) {
            return empty == o.empty;
        }
        return x == o.x && y == o.y && width == o.width && height == o.height;
    }
}
