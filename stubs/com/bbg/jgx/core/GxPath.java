// Stand-in for the unavailable scene-graph library: a prim drawn as a filled and stroked path.
package com.bbg.jgx.core;

import java.awt.*;
import java.awt.geom.*;

/**
 * The bounds are those of the path (the stroke is not included). Editing the path updates the bounds at
 * once; setting the bounds stretches the path, as last edited, into them.
 */
public class GxPath extends GxPrim {
    private static final Stroke DEFAULT_STROKE = new BasicStroke(1f);
    /** Half the minimum width, in local units, a stroke is hit within. */
    private static final float MIN_HIT_WIDTH = 4f;

    private GeneralPath path = new GeneralPath();
    /** The path as last edited; setBounds stretches this into the new bounds. */
    private GeneralPath source = new GeneralPath();
    private Stroke stroke = DEFAULT_STROKE;
    private Paint strokePaint = Color.black;
    private boolean updatingFromPath;

    public GxPath() {
    }

    public GxPath(Shape s) {
        if (s != null) {
            path.append(s, false);
            updateBoundsFromPath();
        }
    }

    public GxPath(Shape s, Stroke st, Paint strokePaint) {
        this(s);
        this.stroke = st;
        this.strokePaint = strokePaint;
    }

    public static GxPath createRectangle(double x, double y, double w, double h) {
        return new GxPath(new Rectangle2D.Double(x, y, w, h));
    }

    public static GxPath createEllipse(double x, double y, double w, double h) {
        return new GxPath(new Ellipse2D.Double(x, y, w, h));
    }

    public static GxPath createLine(double x1, double y1, double x2, double y2) {
        return new GxPath(new Line2D.Double(x1, y1, x2, y2));
    }

    public void setStroke(Stroke s) {
        stroke = s;
        repaint();
    }

    public void setStrokePaint(Paint p) {
        strokePaint = p;
        repaint();
    }

    public void setPathTo(Shape s) {
        path.reset();
        path.append(s, false);
        updateBoundsFromPath();
    }

    public void setPathToRectangle(double x, double y, double w, double h) {
        setPathTo(new Rectangle2D.Double(x, y, w, h));
    }

    public void reset() {
        path.reset();
        updateBoundsFromPath();
    }

    public void append(Shape s, boolean connect) {
        path.append(s, connect);
        updateBoundsFromPath();
    }

    public void closePath() {
        if (path.getCurrentPoint() != null) {
            path.closePath();
            updateBoundsFromPath();
        }
    }

    /** The live path; call updateBoundsFromPath() after editing it. */
    public GeneralPath getPathReference() {
        return path;
    }

    /** Sets the bounds to the path's bounds without stretching the path. */
    public void updateBoundsFromPath() {
        source = (GeneralPath) path.clone();
        Rectangle2D r = path.getBounds2D();
        updatingFromPath = true;
        try {
            setBounds(r.getX(), r.getY(), r.getWidth(), r.getHeight());
        } finally {
            updatingFromPath = false;
        }
        repaint();
    }

    @Override
    protected void internalUpdateBounds(double x, double y, double w, double h) {
        if (updatingFromPath || source.getCurrentPoint() == null) {
            return;
        }
        Rectangle2D sb = source.getBounds2D();
        double sx = sb.getWidth() == 0 ? 1 : w / sb.getWidth();
        double sy = sb.getHeight() == 0 ? 1 : h / sb.getHeight();
        AffineTransform t = new AffineTransform();
        t.translate(x, y);
        t.scale(sx, sy);
        t.translate(-sb.getX(), -sb.getY());
        path.reset();
        path.append(source.getPathIterator(t), false);
    }

    @Override
    protected void paint(GxRenderContext c) {
        paintFill(c.getGraphics());
        paintStroke(c.getGraphics());
    }

    void paintFill(Graphics2D g) {
        if (getPaint() != null) {
            g.setPaint(getPaint());
            g.fill(path);
        }
    }

    void paintStroke(Graphics2D g) {
        if (stroke != null && strokePaint != null) {
            g.setStroke(stroke);
            g.setPaint(strokePaint);
            g.draw(path);
        }
    }

    /** Hit over the interior when there is a paint, and near the outline when it is stroked. */
    @Override
    boolean hits(Point2D p) {
        if (getPaint() != null && path.contains(p)) {
            return true;
        }
        return stroke != null && strokePaint != null && strokeHits(path, stroke, p);
    }

    static boolean strokeHits(Shape s, Stroke stroke, Point2D p) {
        float w = stroke instanceof BasicStroke ? ((BasicStroke) stroke).getLineWidth() : 1f;
        float hitWidth = Math.max(w, 2 * MIN_HIT_WIDTH);
        Rectangle2D b = s.getBounds2D();
        double m = hitWidth / 2;
        if (p.getX() < b.getMinX() - m || p.getX() > b.getMaxX() + m || p.getY() < b.getMinY() - m
                || p.getY() > b.getMaxY() + m) {
            return false;
        }
        return new BasicStroke(hitWidth).createStrokedShape(s).contains(p);
    }

    @Override
    public Object clone() {
        GxPath c = (GxPath) super.clone();
        c.path = (GeneralPath) path.clone();
        c.source = (GeneralPath) source.clone();
        return c;
    }
}
