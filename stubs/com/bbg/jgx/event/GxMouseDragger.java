// Stand-in for the unavailable scene-graph library: turns press-drag-release into startDrag/drag/endDrag.
package com.bbg.jgx.event;

import java.awt.geom.Point2D;

public class GxMouseDragger extends GxInputEventTarget {
    private boolean pressed;
    private boolean dragging;
    private Point2D pressedCanvasPoint;

    public GxMouseDragger() {
    }

    @Override
    public void mousePressed(GxInputEvent e) {
        super.mousePressed(e);
        pressed = true;
        dragging = false;
        pressedCanvasPoint = e.getCanvasPosition();
    }

    /** The first drag after a press starts the drag sequence; every drag then calls drag(). */
    @Override
    public void mouseDragged(GxInputEvent e) {
        super.mouseDragged(e);
        if (!pressed) {
            return;
        }
        if (!dragging) {
            dragging = true;
            startDrag(e);
        }
        drag(e);
    }

    /** A press and release without a drag is a drag sequence too (start and end at the release). */
    @Override
    public void mouseReleased(GxInputEvent e) {
        super.mouseReleased(e);
        final boolean wasPressed = pressed;
        pressed = false;
        if (dragging) {
            dragging = false;
            endDrag(e);
        } else if (wasPressed) {
            startDrag(e);
            endDrag(e);
        }
    }

    protected void startDrag(GxInputEvent e) {
    }

    protected void drag(GxInputEvent e) {
    }

    protected void endDrag(GxInputEvent e) {
    }

    /** The point of the last press in canvas pixel coordinates. */
    public Point2D getMousePressedCanvasPoint() {
        return pressedCanvasPoint;
    }
}
