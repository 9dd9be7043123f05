// Stand-in for the unavailable scene-graph library: decides which input events a GxInputEventTarget sees.
package com.bbg.jgx.event;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

public class GxEventFilter {
    private int andMask;
    private int notMask;
    private boolean marksAcceptedEventsAsHandled = false;
    private boolean acceptsAlreadyHandledEvents = false;
    private boolean acceptsMouseEntered = true;
    private boolean acceptsMouseExited = true;
    private boolean acceptsMouseMoved = true;
    private boolean acceptsMouseDragged = true;
    private boolean acceptsMouseWheelRotated = true;
    private boolean acceptsKeyPressed = true;

    public GxEventFilter() {
    }

    /**
     * @param andMask modifier bits (java.awt.event.InputEvent masks) an event must carry; only tested
     *                when the event has any modifiers at all
     */
    public GxEventFilter(int andMask) {
        this.andMask = andMask;
    }

    public void setMarksAcceptedEventsAsHandled(boolean b) {
        marksAcceptedEventsAsHandled = b;
    }

    public void setAcceptsAlreadyHandledEvents(boolean b) {
        acceptsAlreadyHandledEvents = b;
    }

    public void setAcceptsMouseEntered(boolean b) {
        acceptsMouseEntered = b;
    }

    public void setAcceptsMouseExited(boolean b) {
        acceptsMouseExited = b;
    }

    public void setAcceptsMouseMoved(boolean b) {
        acceptsMouseMoved = b;
    }

    public void setAcceptsMouseDragged(boolean b) {
        acceptsMouseDragged = b;
    }

    public void setAcceptsMouseWheelRotated(boolean b) {
        acceptsMouseWheelRotated = b;
    }

    public void setAcceptsKeyPressed(boolean b) {
        acceptsKeyPressed = b;
    }

    public void setNotMask(int m) {
        notMask = m;
    }

    /**
     * Tests the event against this filter; an accepted event is marked handled when so configured.
     *
     * @param type the event type code (see GxInputEventTarget.processEvent)
     */
    boolean acceptsEvent(GxInputEvent e, int type) {
        if (e.isHandled() && !acceptsAlreadyHandledEvents) {
            return false;
        }
        int modifiers = e.getModifiers();
        if (modifiers != 0) {
            if ((modifiers & andMask) != andMask || (modifiers & notMask) != 0) {
                return false;
            }
        }
        if (!acceptsType(type)) {
            return false;
        }
        if (marksAcceptedEventsAsHandled) {
            e.setHandled(true);
        }
        return true;
    }

    private boolean acceptsType(int type) {
        switch (type) {
            case GxInputEvent.MOUSE_WHEEL:
                return acceptsMouseWheelRotated;
            case MouseEvent.MOUSE_ENTERED:
                return acceptsMouseEntered;
            case MouseEvent.MOUSE_EXITED:
                return acceptsMouseExited;
            case MouseEvent.MOUSE_MOVED:
                return acceptsMouseMoved;
            case MouseEvent.MOUSE_DRAGGED:
                return acceptsMouseDragged;
            case KeyEvent.KEY_PRESSED:
                return acceptsKeyPressed;
            default:
                // pressed, released and clicked are always accepted
                return true;
        }
    }
}
