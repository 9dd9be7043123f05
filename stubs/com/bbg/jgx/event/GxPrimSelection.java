// Stand-in for the unavailable scene-graph library: the pick path built while picking a point.
package com.bbg.jgx.event;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import com.bbg.jgx.core.GxPrim;

/**
 * Picking pushes, per level, one transform (null for an untransformed prim) and then the prim; a level
 * that picks nothing pops both again. The point being picked is kept in the coordinates of every level.
 */
public class GxPrimSelection {
    private final List<AffineTransform> transforms = new ArrayList<>();
    private final List<Point2D> points = new ArrayList<>();
    private final List<GxPrim> prims = new ArrayList<>();

    /** @param viewPoint the point to pick, in canvas pixels */
    public GxPrimSelection(Point2D viewPoint) {
        points.add(new Point2D.Double(viewPoint.getX(), viewPoint.getY()));
    }

    public void pushTransform(AffineTransform t) {
        Point2D local = getPickPoint();
        if (t != null) {
            try {
                t.inverseTransform(local, local);
            } catch (NoninvertibleTransformException e) {
                local.setLocation(Double.NaN, Double.NaN);
            }
        }
        transforms.add(t);
        points.add(local);
    }

    public void popTransform(AffineTransform t) {
        if (!transforms.isEmpty()) {
            transforms.remove(transforms.size() - 1);
            points.remove(points.size() - 1);
        }
    }

    public void pushPrim(GxPrim p) {
        prims.add(p);
    }

    public void popPrim(GxPrim p) {
        if (!prims.isEmpty()) {
            prims.remove(prims.size() - 1);
        }
    }

    /** The top prim of the path, or null when nothing is picked. */
    public GxPrim getPickedPrim() {
        return prims.isEmpty() ? null : prims.get(prims.size() - 1);
    }

    /** A copy of the path: root first, picked prim last. */
    public List<GxPrim> getPrimPath() {
        return new ArrayList<>(prims);
    }

    /** The picked point in the coordinates below the last pushed transform (a copy). */
    public Point2D getPickPoint() {
        Point2D p = points.get(points.size() - 1);
        return new Point2D.Double(p.getX(), p.getY());
    }
}
