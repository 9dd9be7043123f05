// Stand-in for the unavailable scene-graph library: an open polyline drawn with a stroke.
package com.bbg.jgx.core;

import java.awt.*;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import com.bbg.geometry.Line2DShape;

/** The line is only stroked, never filled; its bounds are those of the points. */
public class GxLine extends GxPrim {
    private Path2D line;
    private Stroke stroke = new BasicStroke(1f);
    private Paint strokePaint = Color.black;

    public GxLine(Line2DShape s) {
        line = new Path2D.Double(s);
        Rectangle2D r = s.getBounds2D();
        setBounds(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    public void setStroke(Stroke s) {
        stroke = s;
        repaint();
    }

    public void setStrokePaint(Paint p) {
        strokePaint = p;
        repaint();
    }

    @Override
    protected void paint(GxRenderContext c) {
        super.paint(c);
        if (stroke != null && strokePaint != null) {
            Graphics2D g = c.getGraphics();
            g.setStroke(stroke);
            g.setPaint(strokePaint);
            g.draw(line);
        }
    }

    @Override
    boolean hits(Point2D p) {
        return stroke != null && strokePaint != null && GxPath.strokeHits(line, stroke, p);
    }

    @Override
    public Object clone() {
        GxLine c = (GxLine) super.clone();
        c.line = new Path2D.Double(line);
        return c;
    }
}
