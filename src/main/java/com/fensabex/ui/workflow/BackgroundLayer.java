/*
 * Paints the background fill and grid as the bottom layer of a canvas. The constructor swaps this
 * layer in for the viewport's first layer and keeps its bounds equal to the view bounds through
 * viewport property listeners. paint fills the background, then calls drawGrid for the minor and
 * major grids from the static LayoutParams settings, skipping each grid once the scale drops to
 * its threshold.
 */
package com.fensabex.ui.workflow;

import com.bbg.jgx.core.GxLayer;
import com.bbg.jgx.core.GxRenderContext;
import com.bbg.jgx.core.GxScene;
import com.bbg.jgx.core.GxViewport;
import com.bbg.jgx.swing.GxCanvas;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * Used for rendering the grid
 */
public class BackgroundLayer extends GxLayer {


    private static final double HIDE_MINOR_SCALE = 0.5;
    private static final double HIDE_MAJOR_SCALE = 0.15;
    private final java.awt.geom.Line2D gridPrim = new java.awt.geom.Line2D.Double();
    private final GxViewport viewport;

    BackgroundLayer(GxCanvas _canvas) {
        GxScene root = _canvas.getRoot();
        viewport = _canvas.getViewport();
        // Layer 0 is removed from both the scene root and the viewport before this layer is added
        // to both, so the two lists stay in step.
        root.removeChild(viewport.getLayer(0));
        viewport.removeLayer(0);
        root.addChild(this);
        viewport.addLayer(this);
        setPickable(false);
        setBounds(viewport.getViewBounds());
        viewport.addPropertyChangeListener("bnds", evt -> {
            setBounds(viewport.getViewBounds());
        });
        viewport.addPropertyChangeListener("vxfr", evt -> {
            setBounds(viewport.getViewBounds());
        });
    }

    @Override
    protected void paint(GxRenderContext _context) {
        double scale = _context.getScale();

        Graphics2D g2 = _context.getGraphics();


        g2.setColor(Skin.BACKGROUND_COLOR);
        // The cast applies to the ceiling before doubling, so a view scale of 1.3 gives 2 * 2 = 4
        // extra units on each side of the fill.
        int add = (int) Math.ceil(viewport.getViewScale()) * 2;
        g2.fillRect((int) getX() - add, (int) getY() - add, (int) getWidth() + (add + add), (int) getHeight() + (add + add));

        if (LayoutParams.show) {
            if (scale > HIDE_MINOR_SCALE) {
                drawGrid(_context, LayoutParams.minorHSpacing, LayoutParams.minorVSpacing, LayoutParams.minorPaint);
            }
            // Major lines are drawn after minor ones and so paint over them; with default settings
            // they fall every 14 * 8 = 112 units.
            if (scale > HIDE_MAJOR_SCALE) {
                drawGrid(_context,
                        LayoutParams.minorHSpacing * LayoutParams.majorHSpacing,
                        LayoutParams.minorVSpacing * LayoutParams.majorVSpacing,
                        LayoutParams.majorPaint);
            }
        }
    }

    private void drawGrid(GxRenderContext _context, double _hSpacing, double _vSpacing, Paint _color) {
        // Starts one spacing before the grid multiple at or below the left edge; Java's remainder
        // keeps the sign, so x = 30 with spacing 14 starts at 14, and x = -30 starts at -42.
        double bx = getX() - (getX() % _hSpacing) - _hSpacing;
        double by = getY() - (getY() % _vSpacing) - _vSpacing;
        double rightBorder = getX() + getWidth() + _hSpacing;
        double bottomBorder = getY() + getHeight() + _vSpacing;

        Graphics2D g2 = _context.getGraphics();
        Rectangle2D clip = _context.getLocalClip();
        double clip_x0 = clip.getX();
        double clip_x1 = clip.getMaxX();
        double clip_y0 = clip.getY();
        double clip_y1 = clip.getMaxY();

        g2.setStroke(Skin.GRID_STROKE);
        g2.setPaint(_color);
        for (double x = bx; x < rightBorder; x += _hSpacing) {
            gridPrim.setLine(x, by, x, bottomBorder);
            // Only the line's own coordinate is tested against the clip; skipped lines are still
            // visited by the loop.
            if (x >= clip_x0 && x < clip_x1) {
                g2.draw(gridPrim);
            }
        }
        for (double y = by; y < bottomBorder; y += _vSpacing) {
            gridPrim.setLine(bx, y, rightBorder, y);
            if (y >= clip_y0 && y < clip_y1) {
                g2.draw(gridPrim);
            }
        }

    }


}
