// Stand-in for the unavailable scene-graph library: holds the scene's keyboard focus target.
package com.bbg.jgx.event;

public class GxInputManager {
    private IGxEventTarget keyboardFocus;

    public GxInputManager() {
    }

    /** Key events of the canvas go to this target. */
    public void setKeyboardFocus(IGxEventTarget t) {
        keyboardFocus = t;
    }

    public IGxEventTarget getKeyboardFocus() {
        return keyboardFocus;
    }
}
