// Stand-in for the unavailable scene-graph library: a prim that shows a live Swing component on the canvas.
package com.bbg.jgx.swing;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import javax.swing.JComponent;
import com.bbg.jgx.core.*;

/**
 * The component is added to the GxCanvas that shows the prim's scene and placed over the prim's global bounds
 * in canvas pixels, so it paints itself and takes its own mouse clicks and keyboard focus. It follows the
 * prim when its bounds change, when it is added or removed ("prnt") and on every repaint of the canvas; it is
 * hidden while the prim or an ancestor is invisible and leaves the canvas when the prim leaves the scene or is
 * disposed.
 */
public class GxSwingAdapter extends GxPrim {
    private final JComponent component;
    private GxCanvas canvas;

    public GxSwingAdapter(JComponent c) {
        component = c;
        Dimension size = c.getWidth() > 0 && c.getHeight() > 0 ? c.getSize() : c.getPreferredSize();
        setBounds(0, 0, size.width, size.height);
        PropertyChangeListener follow = e -> updateComponent();
        addPropertyChangeListener("fbnd", follow);
        addPropertyChangeListener("prnt", follow);
    }

    @Override
    protected void paint(GxRenderContext c) {
        super.paint(c);
        updateComponent();
    }

    @Override
    public void dispose() {
        detach();
        super.dispose();
    }

    JComponent getComponent() {
        return component;
    }

    /** Attaches the component to the canvas of the prim's scene (or detaches it) and places it. */
    void updateComponent() {
        GxScene scene = getScene();
        GxCanvas target = scene != null && scene.getComponent() instanceof GxCanvas
                ? (GxCanvas) scene.getComponent() : null;
        if (target != canvas) {
            detach();
            if (target != null) {
                canvas = target;
                canvas.addAdapter(this);
            }
        }
        if (canvas == null) {
            return;
        }
        // the view transform maps global coordinates to canvas pixels
        Rectangle2D r = canvas.getViewport().getViewTransform().createTransformedShape(getGlobalBounds()).getBounds2D();
        component.setBounds((int) Math.round(r.getX()), (int) Math.round(r.getY()),
                (int) Math.round(r.getWidth()), (int) Math.round(r.getHeight()));
        component.setVisible(isShown());
    }

    /** True when this prim and all its ancestors are visible. */
    private boolean isShown() {
        for (GxPrim p = this; p != null; p = p.getParent()) {
            if (!p.getVisible()) {
                return false;
            }
        }
        return true;
    }

    private void detach() {
        if (canvas != null) {
            GxCanvas old = canvas;
            canvas = null;
            old.removeAdapter(this);
        }
    }
}
