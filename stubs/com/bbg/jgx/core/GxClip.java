// Stand-in for the unavailable scene-graph library: a path that clips its children.
package com.bbg.jgx.core;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;

/** Children are painted, and can be picked, only inside the path. The outline is drawn over them. */
public class GxClip extends GxPath {

    public GxClip() {
    }

    @Override
    protected void paint(GxRenderContext c) {
        paintFill(c.getGraphics());
    }

    @Override
    void paintChildren(GxRenderContext c) {
        Graphics2D g = c.getGraphics();
        Shape oldClip = g.getClip();
        g.clip(getPathReference());
        try {
            super.paintChildren(c);
        } finally {
            g.setClip(oldClip);
        }
        paintStroke(g);
    }

    @Override
    boolean pickChildrenAt(Point2D p) {
        return getPathReference().contains(p);
    }
}
