// Stand-in for the unavailable scene-graph library: a single line of text.
package com.bbg.jgx.core;

import java.awt.*;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

/**
 * The bounds are measured from the text and font whenever either changes (the bounds' x/y stay). The
 * paint set with setPaint fills the bounds behind the text; the text itself uses the text paint.
 */
public class GxText extends GxPrim {
    /**
     * Draws one line of text as a prim. Each change of text or font remeasures the string with one
     * fixed render context and resizes the bounds, keeping x and y. Painting draws the string on
     * its ascent baseline and turns text antialiasing and fractional metrics on while it does.
     */
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);
    private static final Font DEFAULT_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);

    private String text = "";
    private Font font = DEFAULT_FONT;
    private Paint textPaint = Color.black;

    public GxText() {
        measure();
    }

    public GxText(String t) {
        this(t, DEFAULT_FONT, Color.black);
    }

    public GxText(String t, Font f, Paint textPaint) {
        this.text = t == null ? "" : t;
        this.font = f == null ? DEFAULT_FONT : f;
        this.textPaint = textPaint;
        measure();
    }

    public void setText(String t) {
        text = t == null ? "" : t;
        measure();
    }

    public String getText() {
        return text;
    }

    public void setTextPaint(Paint p) {
        textPaint = p;
        repaint();
    }

    public void setFont(Font f) {
        font = f == null ? DEFAULT_FONT : f;
        measure();
    }

    public Font getFont() {
        return font;
    }

    private void measure() {
        Rectangle2D sb = font.getStringBounds(text, FRC);
        setBounds(getX(), getY(), sb.getWidth(), sb.getHeight());
        repaint();
    }

    @Override
    protected void paint(GxRenderContext c) {
        super.paint(c);
        if (textPaint == null || text.isEmpty()) {
            return;
        }
        Graphics2D g = c.getGraphics();
        Object aa = g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
        Object fm = g.getRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        LineMetrics lm = font.getLineMetrics(text, FRC);
        g.setFont(font);
        g.setPaint(textPaint);
        g.drawString(text, (float) getX(), (float) (getY() + lm.getAscent()));
        if (aa != null) {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, aa);
        }
        if (fm != null) {
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, fm);
        }
    }
}
