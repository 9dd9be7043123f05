// Stand-in for the unavailable scene-graph library: an image drawn scaled into the prim's bounds.
package com.bbg.jgx.core;

import java.awt.*;
import java.awt.geom.AffineTransform;

public class GxImage extends GxPrim {
    private Image image;

    /** No image and empty bounds. */
    public GxImage() {
    }

    /** Bounds at the image's own size. */
    public GxImage(Image i) {
        image = i;
        if (i != null) {
            setBounds(0, 0, Math.max(0, i.getWidth(null)), Math.max(0, i.getHeight(null)));
        }
    }

    /** Bounds at the image's own size; the file name is not kept (nothing reads it). */
    public GxImage(Image i, String fileName) {
        this(i);
    }

    public GxImage(Image i, double w, double h) {
        image = i;
        setBounds(0, 0, w, h);
    }

    /** May be null. */
    public Image getImage() {
        return image;
    }

    /** Replaces the image; the bounds take the image's size only if they were still empty. */
    public void setImage(Image i) {
        setImage(i, !getBoundsReference().isEmpty(), true);
    }

    /** @param keepBounds false sets the bounds to the image's own size */
    public void setImage(Image i, boolean keepBounds) {
        setImage(i, keepBounds, true);
    }

    /**
     * @param keepBounds false sets the bounds to the image's own size; true leaves them unchanged
     * @param relayout whether the parent's layout is to be redone
     */
    public void setImage(Image i, boolean keepBounds, boolean relayout) {
        image = i;
        if (!keepBounds && i != null) {
            setBounds(getX(), getY(), Math.max(0, i.getWidth(null)), Math.max(0, i.getHeight(null)));
        }
        if (relayout && getParent() != null) {
            getParent().invalidateLayout();
        }
        repaint();
    }

    @Override
    protected void paint(GxRenderContext c) {
        super.paint(c);
        if (image == null) {
            return;
        }
        int iw = image.getWidth(null);
        int ih = image.getHeight(null);
        if (iw <= 0 || ih <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        Graphics2D g = c.getGraphics();
        Object interpolation = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, new AffineTransform(getWidth() / iw, 0, 0, getHeight() / ih, getX(), getY()), null);
        if (interpolation != null) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
        }
    }
}
