// Stand-in for the unavailable scene-graph library: one square resize handle of a GxPrimHandleGroup.
package com.bbg.jgx.handles;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import com.bbg.jgx.core.*;
import com.bbg.jgx.event.GxInputEvent;
import com.bbg.jgx.event.GxMouseDragger;

/**
 * A small square centred on its offset. Dragging it moves the target's bound edges it stands for
 * (target.setBounds in the target's local coordinates) and finishes with target.endResizeBounds().
 */
public class GxPrimBoundsHandle extends GxPrim {
    static final int LEFT = 1;
    static final int RIGHT = 2;
    static final int TOP = 4;
    static final int BOTTOM = 8;
    /** Corners and edge centres, clockwise from the top left. */
    static final int[] HANDLE_EDGES = {LEFT | TOP, TOP, RIGHT | TOP, RIGHT, RIGHT | BOTTOM, BOTTOM, LEFT | BOTTOM, LEFT};

    private static final double SIZE = 7;
    private static final double MIN_SIZE = 1;

    private final GxPrim target;
    private final int edges;

    GxPrimBoundsHandle(GxPrim target, int edges) {
        this.target = target;
        this.edges = edges;
        GxPath square = GxPath.createRectangle(-SIZE / 2, -SIZE / 2, SIZE, SIZE);
        square.setPaint(Color.WHITE);
        square.setStrokePaint(Color.DARK_GRAY);
        addChild(square);
        addInputEventListener(new ResizeDragger());
    }

    int getEdges() {
        return edges;
    }

    /** Removes the handles from a handle group. */
    public static void removeBoundsHandlesFrom(GxPrim p) {
        List<GxPrim> handles = new ArrayList<GxPrim>();
        for (GxPrim child : p.getChildrenReference()) {
            if (child instanceof GxPrimBoundsHandle) {
                handles.add(child);
            }
        }
        p.removeChildren(handles);
    }

    private class ResizeDragger extends GxMouseDragger {
        private Rectangle2D startBounds;

        ResizeDragger() {
            // the press must not reach the selection handler behind the handle
            getEventFilter().setMarksAcceptedEventsAsHandled(true);
        }

        @Override
        protected void startDrag(GxInputEvent e) {
            super.startDrag(e);
            startBounds = target.getBounds();
        }

        @Override
        protected void drag(GxInputEvent e) {
            super.drag(e);
            Point2D p = e.getPositionRelativeTo(target);
            double x0 = startBounds.getMinX();
            double x1 = startBounds.getMaxX();
            double y0 = startBounds.getMinY();
            double y1 = startBounds.getMaxY();
            if ((edges & LEFT) != 0) {
                x0 = Math.min(p.getX(), x1 - MIN_SIZE);
            }
            if ((edges & RIGHT) != 0) {
                x1 = Math.max(p.getX(), x0 + MIN_SIZE);
            }
            if ((edges & TOP) != 0) {
                y0 = Math.min(p.getY(), y1 - MIN_SIZE);
            }
            if ((edges & BOTTOM) != 0) {
                y1 = Math.max(p.getY(), y0 + MIN_SIZE);
            }
            target.setBounds(new Rectangle2D.Double(x0, y0, x1 - x0, y1 - y0));
        }

        @Override
        protected void endDrag(GxInputEvent e) {
            super.endDrag(e);
            target.endResizeBounds();
        }
    }
}
