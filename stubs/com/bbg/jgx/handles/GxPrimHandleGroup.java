// Stand-in for the unavailable scene-graph library: resize handles around a prim, drawn by the viewport in canvas pixels.
package com.bbg.jgx.handles;

import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import com.bbg.jgx.core.*;

/**
 * Adds itself to the viewport and keeps eight handles on the corners and edge centres of the target's global
 * bounds, following the target ("fbnd") and the view ("vxfr"). Removing the group from the viewport stops the
 * tracking.
 */
public class GxPrimHandleGroup extends GxPrim {
    private final GxViewport viewport;
    private final GxPrim target;
    private final PropertyChangeListener tracker = e -> updateHandles();

    public GxPrimHandleGroup(GxViewport v, GxPrim target) {
        this.viewport = v;
        this.target = target;
        for (int edges : GxPrimBoundsHandle.HANDLE_EDGES) {
            addChild(new GxPrimBoundsHandle(target, edges));
        }
        target.addPropertyChangeListener("fbnd", tracker);
        viewport.addPropertyChangeListener("vxfr", tracker);
        addPropertyChangeListener("prnt", e -> {
            if (getParent() == null) {
                target.removePropertyChangeListener("fbnd", tracker);
                viewport.removePropertyChangeListener("vxfr", tracker);
            }
        });
        viewport.addChild(this);
        updateHandles();
    }

    public GxPrim getTarget() {
        return target;
    }

    /** Moves the handles onto the target's global bounds, converted to canvas pixels. */
    private void updateHandles() {
        // the view transform maps global coordinates to canvas pixels
        Rectangle2D r = viewport.getViewTransform().createTransformedShape(target.getGlobalBounds()).getBounds2D();
        double x0 = r.getMinX();
        double x1 = r.getMaxX();
        double y0 = r.getMinY();
        double y1 = r.getMaxY();
        for (GxPrim child : getChildrenReference()) {
            if (child instanceof GxPrimBoundsHandle) {
                int edges = ((GxPrimBoundsHandle) child).getEdges();
                double x = (edges & GxPrimBoundsHandle.LEFT) != 0 ? x0
                        : (edges & GxPrimBoundsHandle.RIGHT) != 0 ? x1 : (x0 + x1) / 2;
                double y = (edges & GxPrimBoundsHandle.TOP) != 0 ? y0
                        : (edges & GxPrimBoundsHandle.BOTTOM) != 0 ? y1 : (y0 + y1) / 2;
                child.setOffset(x, y);
            }
        }
    }
}
