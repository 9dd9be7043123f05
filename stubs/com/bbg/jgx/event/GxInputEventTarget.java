// Stand-in for the unavailable scene-graph library: an input listener that splits events into mouse*/keyPressed calls.
package com.bbg.jgx.event;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * Sends each event its filter accepts to one empty handler per type code, keyed by AWT event id or
 * MOUSE_WHEEL, for subclasses to override. An accepted code with no handler is dropped.
 */
public class GxInputEventTarget implements IGxEventTarget {
    private GxEventFilter eventFilter = new GxEventFilter();

    public GxInputEventTarget() {
    }

    /** Calls the handler method matching the type code once the event filter accepts the event. */
    public void processEvent(GxInputEvent e, int type) {
        if (!eventFilter.acceptsEvent(e, type)) {
            return;
        }
        switch (type) {
            case GxInputEvent.MOUSE_WHEEL:
                mouseWheelRotated(e);
                break;
            case MouseEvent.MOUSE_CLICKED:
                mouseClicked(e);
                break;
            case MouseEvent.MOUSE_PRESSED:
                mousePressed(e);
                break;
            case MouseEvent.MOUSE_RELEASED:
                mouseReleased(e);
                break;
            case MouseEvent.MOUSE_DRAGGED:
                mouseDragged(e);
                break;
            case MouseEvent.MOUSE_MOVED:
                mouseMoved(e);
                break;
            case MouseEvent.MOUSE_ENTERED:
                mouseEntered(e);
                break;
            case MouseEvent.MOUSE_EXITED:
                mouseExited(e);
                break;
            case KeyEvent.KEY_PRESSED:
                keyPressed(e);
                break;
            default:
                break;
        }
    }

    public void setEventFilter(GxEventFilter f) {
        eventFilter = f;
    }

    public GxEventFilter getEventFilter() {
        return eventFilter;
    }

    public void mouseClicked(GxInputEvent e) {
    }

    public void mousePressed(GxInputEvent e) {
    }

    public void mouseReleased(GxInputEvent e) {
    }

    public void mouseDragged(GxInputEvent e) {
    }

    public void mouseMoved(GxInputEvent e) {
    }

    public void mouseEntered(GxInputEvent e) {
    }

    public void mouseExited(GxInputEvent e) {
    }

    public void mouseWheelRotated(GxInputEvent e) {
    }

    public void keyPressed(GxInputEvent e) {
    }
}
