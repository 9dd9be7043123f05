// Stand-in for the unavailable scene-graph library: one mouse, wheel or key event as the scene sees it.
package com.bbg.jgx.event;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import javax.swing.SwingUtilities;
import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.core.GxViewport;

/**
 * Wraps the AWT event together with the pointer position in canvas pixel coordinates and the picked prim.
 * The type code handed to {@link IGxEventTarget#processEvent} is the AWT event id
 * (MouseEvent.MOUSE_PRESSED, ..., KeyEvent.KEY_PRESSED), except for the wheel, which is {@link #MOUSE_WHEEL}.
 */
public class GxInputEvent {
    /** Type code of a mouse wheel event. */
    public static final int MOUSE_WHEEL = 0;

    private final InputEvent awtEvent;
    private final GxViewport viewport;
    private final Point2D viewPoint;
    private final GxPrim pickedNode;
    private boolean handled;

    /**
     * @param awtEvent  the originating AWT event
     * @param viewport  the viewport that converts canvas pixels to global coordinates
     * @param viewPoint the pointer in canvas pixel coordinates
     * @param picked    the picked prim, or null
     */
    public GxInputEvent(InputEvent awtEvent, GxViewport viewport, Point2D viewPoint, GxPrim picked) {
        this.awtEvent = awtEvent;
        this.viewport = viewport;
        this.viewPoint = new Point2D.Double(viewPoint.getX(), viewPoint.getY());
        this.pickedNode = picked;
    }

    /** The pointer in global (layer) coordinates. */
    public Point2D getPosition() {
        // the viewport's localToView converts canvas pixels to global coordinates
        return viewport.localToView(getCanvasPosition());
    }

    /** The pointer in the local coordinates of the given prim. */
    public Point2D getPositionRelativeTo(GxPrim p) {
        // prims hanging under the viewport (handle groups) live in canvas pixels
        GxPrim top = p;
        while (top.getParent() != null) {
            top = top.getParent();
        }
        Point2D global = top instanceof GxViewport ? getCanvasPosition() : getPosition();
        return p.globalToLocal(global);
    }

    public int getClickCount() {
        return awtEvent instanceof MouseEvent ? ((MouseEvent) awtEvent).getClickCount() : 0;
    }

    public boolean isAltDown() {
        return awtEvent.isAltDown();
    }

    public boolean isShiftDown() {
        return awtEvent.isShiftDown();
    }

    public boolean isControlDown() {
        return awtEvent.isControlDown();
    }

    public boolean isLeftMouseButton() {
        return awtEvent instanceof MouseEvent && SwingUtilities.isLeftMouseButton((MouseEvent) awtEvent);
    }

    public int getWheelRotation() {
        return awtEvent instanceof MouseWheelEvent ? ((MouseWheelEvent) awtEvent).getWheelRotation() : 0;
    }

    public int getKeyCode() {
        return awtEvent instanceof KeyEvent ? ((KeyEvent) awtEvent).getKeyCode() : 0;
    }

    public void setHandled(boolean b) {
        handled = b;
    }

    public GxPrim getPickedNode() {
        return pickedNode;
    }

    boolean isHandled() {
        return handled;
    }

    /** Old-style AWT modifier bits (InputEvent.BUTTON1_MASK, SHIFT_MASK, ...), as the filter masks use them. */
    @SuppressWarnings("deprecation")
    int getModifiers() {
        return awtEvent.getModifiers();
    }

    /** A copy of the pointer in canvas pixel coordinates. */
    Point2D getCanvasPosition() {
        return new Point2D.Double(viewPoint.getX(), viewPoint.getY());
    }
}
