// Stand-in for the unavailable scene-graph library: turns press-drag-release into startDrag/drag/endDrag.
package com.bbg.jgx.event;

import java.awt.geom.Point2D;

public class GxMouseDragger extends GxInputEventTarget {
    private boolean pressed;
    private Point2D pressedCanvasPoint;

    public GxMouseDragger() {
    }

    @Override
    public void mousePressed(GxInputEvent e) {
        super.mousePressed(e);
        pressed = true;
        pressedCanvasPoint = e.getCanvasPosition();
        startDrag(e);
    }

    /** The press starts the drag sequence; every drag after it calls drag(). */
    @Override
    public void mouseDragged(GxInputEvent e) {
        super.mouseDragged(e);
        if (!pressed) {
            return;
        }
        drag(e);
    }

    /** The release ends the sequence, so a press and release without a drag is a drag sequence too. */
    @Override
    public void mouseReleased(GxInputEvent e) {
        super.mouseReleased(e);
        if (pressed) {
            pressed = false;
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
