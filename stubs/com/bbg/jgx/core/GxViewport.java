// Stand-in for the unavailable scene-graph library: the view onto the scene's layers.
package com.bbg.jgx.core;

import java.awt.Graphics2D;
import java.awt.geom.*;
import java.util.ArrayList;
import java.util.List;
import com.bbg.jgx.event.GxPrimSelection;
import com.bbg.jgx.tasks.GxInterpolatorTask;
import com.bbg.jgx.tasks.GxTask;

/**
 * Shows a list of layers through a view transform (scale and translation) from global (layer)
 * coordinates to the viewport's local coordinates, i.e. the pixels of the canvas. The viewport's own
 * bounds are the canvas size; its own children (handle groups) live in canvas pixels and are drawn over
 * the layers. Changes of the view transform fire "vxfr".
 */
public class GxViewport extends GxPrim {
    private static final long ANIMATION_STEP = 15L;

    private final GxScene scene;
    private final List<GxLayer> layers = new ArrayList<>();
    private final AffineTransform viewTransform = new AffineTransform();
    private GxTask animation;

    public GxViewport(GxScene scene) {
        this.scene = scene;
        scene.setViewport(this);
    }

    GxScene getViewportScene() {
        return scene;
    }

    public GxLayer getLayer(int i) {
        return layers.get(i);
    }

    public GxLayer removeLayer(int i) {
        GxLayer l = layers.remove(i);
        repaint();
        return l;
    }

    public void addLayer(GxLayer l) {
        layers.add(l);
        repaint();
    }

    /** The visible area in global (layer) coordinates. */
    public GxBounds2d getViewBounds() {
        try {
            return transformBounds(viewTransform.createInverse(), getBoundsReference());
        } catch (NoninvertibleTransformException e) {
            return new GxBounds2d();
        }
    }

    public double getViewScale() {
        return viewTransform.getScaleX();
    }

    /** Sets the zoom; the translation stays. */
    public void setViewScale(double s) {
        setViewTransform(s, viewTransform.getTranslateX(), viewTransform.getTranslateY());
    }

    /** A copy of the view transform (global coordinates to canvas pixels). */
    public AffineTransform getViewTransform() {
        return new AffineTransform(viewTransform);
    }

    /** Sets the translation of the view transform. */
    public void setViewOffset(double x, double y) {
        setViewTransform(getViewScale(), x, y);
    }

    private void setViewTransform(double s, double tx, double ty) {
        if (s == viewTransform.getScaleX() && tx == viewTransform.getTranslateX()
                && ty == viewTransform.getTranslateY()) {
            return;
        }
        viewTransform.setTransform(s, 0, 0, s, tx, ty);
        repaint();
        firePropertyChange("vxfr", null, getViewTransform());
    }

    /** Moves the view so b is centred, zoomed to fit it when scaleToFit; animated over ms milliseconds. */
    public Object animateViewToCenterBounds(Rectangle2D b, boolean scaleToFit, long ms) {
        double s = getViewScale();
        if (scaleToFit && b.getWidth() > 0 && b.getHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
            s = Math.min(getWidth() / b.getWidth(), getHeight() / b.getHeight());
        }
        return animateTo(b, s, ms);
    }

    /** Moves the view so b is centred, multiplying the current zoom by scale; animated over ms milliseconds. */
    public Object animateViewToCenterBounds(Rectangle2D b, double scale, long ms) {
        return animateTo(b, getViewScale() * scale, ms);
    }

    private Object animateTo(Rectangle2D b, double s, long ms) {
        GxBounds2d own = getBoundsReference();
        final double s1 = s;
        final double tx1 = own.getCenterX() - s * b.getCenterX();
        final double ty1 = own.getCenterY() - s * b.getCenterY();
        if (animation != null) {
            animation.terminate();
            animation = null;
        }
        if (ms <= 0 || scene.getComponent() == null) {
            setViewTransform(s1, tx1, ty1);
            return null;
        }
        final double s0 = getViewScale();
        final double tx0 = viewTransform.getTranslateX();
        final double ty0 = viewTransform.getTranslateY();
        GxInterpolatorTask task = new GxInterpolatorTask(ms, ANIMATION_STEP, 0) {
            @Override
            public void setRelativeTargetValue(float f) {
                double t = f * f * (3 - 2 * f);
                setViewTransform(s0 + (s1 - s0) * t, tx0 + (tx1 - tx0) * t, ty0 + (ty1 - ty0) * t);
            }
        };
        animation = task;
        scene.addTask(task);
        return task;
    }

    /**
     * Converts p in place from the viewport's local coordinates (canvas pixels) to the viewed global
     * (layer) coordinates, as the callers need (a drop location or press point becomes a layer position).
     */
    public Point2D localToView(Point2D p) {
        try {
            viewTransform.inverseTransform(p, p);
        } catch (NoninvertibleTransformException e) {
            // left unchanged
        }
        return p;
    }

    /** The inverse of localToView: converts p in place from global (layer) coordinates to canvas pixels. */
    public Point2D viewToLocal(Point2D p) {
        viewTransform.transform(p, p);
        return p;
    }

    /** Validates the scene and the viewport's own children until both are clean (bounded). */
    private void validateAll(boolean suppressRepaint) {
        scene.setRepaintSuppressed(suppressRepaint);
        try {
            for (int i = 0; i < 10 && (scene.needsValidation() || needsValidation()); i++) {
                scene.validateNow();
                validateNow();
            }
        } finally {
            scene.setRepaintSuppressed(false);
        }
    }

    /** Paints the visible layers under the view transform, then the viewport's children in canvas pixels. */
    @Override
    public void fullPaint(GxRenderContext c) {
        validateAll(true);
        Graphics2D g = c.getGraphics();
        AffineTransform saved = g.getTransform();
        try {
            g.transform(viewTransform);
            for (GxLayer l : new ArrayList<>(layers)) {
                l.fullPaint(c);
            }
        } finally {
            g.setTransform(saved);
        }
        paintChildren(c);
    }

    /** Picks the viewport's children first (canvas pixels), then the layers from the top one down. */
    @Override
    public boolean fullPick(GxPrimSelection p) {
        validateAll(false);
        List<GxPrim> kids = getChildrenReference();
        for (int i = kids.size() - 1; i >= 0; i--) {
            if (kids.get(i).fullPick(p)) {
                return true;
            }
        }
        p.pushTransform(getViewTransform());
        for (int i = layers.size() - 1; i >= 0; i--) {
            if (layers.get(i).fullPick(p)) {
                return true;
            }
        }
        p.popTransform(null);
        return false;
    }
}
